/*
 * Maps a list index to the content type of the item there.
 */
package com.dortanor.xtv.ui.epg

class ItemContentTypeAt(private val contentType: ((Any?) -> Any?), private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
