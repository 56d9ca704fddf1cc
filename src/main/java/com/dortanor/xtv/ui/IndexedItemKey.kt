/*
 * Keys come from the list captured at construction, and an index outside it throws.
 */
package com.dortanor.xtv.ui

// Maps a list index to the key of the item at that index.
private class IndexedItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : ((Int) -> Any) {
	override fun invoke(index: Int): Any {
		return key(items[index])
	}
}
