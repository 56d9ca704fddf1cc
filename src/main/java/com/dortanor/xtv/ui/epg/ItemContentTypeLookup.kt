/*
 * Gives every list index a null content type after reading the item at that index.
 */
package com.dortanor.xtv.ui.epg

internal class ItemContentTypeLookup(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is used, but the index is still looked up in the list
        items[index]
        return null
    }
}
