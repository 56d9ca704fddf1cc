/*
 * Maps an index to a content type via contentType(items[index]); out-of-range indexes throw.
 */
package com.dortanor.xtv.ui

private class ChannelContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val it = items[index]
        return contentType(it)
    }
}
