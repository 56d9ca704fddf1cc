/*
 * Turns an item-based content-type function into an index-based one. A null result is passed
 * through unchanged.
 */
package com.dortanor.xtv.ui.search

/** Maps a list index to the content type of the item at that position. */
internal class ItemContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
