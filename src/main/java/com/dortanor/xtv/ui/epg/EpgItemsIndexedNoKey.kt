/*
 * Index lookup that always returns null. It still reads items[i], so an index out of range throws.
 */
package com.dortanor.xtv.ui.epg

private class EpgItemsIndexedNoKey(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
