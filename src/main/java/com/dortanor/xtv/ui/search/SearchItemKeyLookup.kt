/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.dortanor.xtv.ui.search

class SearchItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
