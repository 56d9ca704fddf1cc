/*
 * Turns a list index into that item's key; an out-of-range index throws.
 */
package com.dortanor.xtv.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
