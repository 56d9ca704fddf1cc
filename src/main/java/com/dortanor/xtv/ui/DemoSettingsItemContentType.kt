/*
 * Maps an index to contentType(items[index]), which unlike the key may be null.
 */
package com.dortanor.xtv.ui

private class DemoSettingsItemContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
