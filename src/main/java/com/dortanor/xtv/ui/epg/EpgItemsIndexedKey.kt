/*
 * Turns a key function that takes an index and an item into an index-only lookup over a fixed
 * list.
 */
package com.dortanor.xtv.ui.epg

private class EpgItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
