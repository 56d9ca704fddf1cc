/*
 * Maps a list index to the key computed for the item there; an out-of-range index throws.
 */
package com.dortanor.xtv.ui.home

class ItemKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
