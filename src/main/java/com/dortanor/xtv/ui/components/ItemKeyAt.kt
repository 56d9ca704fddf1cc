/*
 * Turns an item-based key function into an index lookup by applying it to `items[index]`.
 */
package com.dortanor.xtv.ui.components

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
