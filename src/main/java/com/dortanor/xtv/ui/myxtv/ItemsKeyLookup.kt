/*
 * Turns an index into a key by running key on items[index]; an out-of-range index throws.
 */
package com.dortanor.xtv.ui.myxtv

class ItemsKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
