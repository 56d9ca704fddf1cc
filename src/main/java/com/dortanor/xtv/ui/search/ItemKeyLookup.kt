/*
 * Turns an item-based key function into an index-based one. An index outside items throws.
 */
package com.dortanor.xtv.ui.search

/** Maps a list index to the key of the item at that position. */
internal class ItemKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
