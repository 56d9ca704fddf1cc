/*
 * Turns a list index into a key by applying keys to list[index].
 */
package com.dortanor.xtv.ui

private class DemoLiveKeyFunction(
    private val keys: (Any?) -> Any,
    private val list: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return keys(list[index])
    }
}
