/*
 * Fetches the item at an index and returns what contentType gives for it.
 */
package com.dortanor.xtv.ui

private class ChannelContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
