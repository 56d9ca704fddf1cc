/*
 * Maps an index to the content type of the item at that position.
 */
package com.dortanor.xtv.ui.player

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
