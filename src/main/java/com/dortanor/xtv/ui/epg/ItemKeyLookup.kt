/*
 * Maps a list index to a key by passing that index and its item to key.
 */
package com.dortanor.xtv.ui.epg

internal class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
