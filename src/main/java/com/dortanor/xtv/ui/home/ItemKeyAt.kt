/*
 * Turns a key selector that takes an item into one that takes an index, by looking the item up in
 * items.
 */
package com.dortanor.xtv.ui.home

private class ItemKeyAt(
    private val key: (HomeItem) -> Any,
    private val items: List<HomeItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
