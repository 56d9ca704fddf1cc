/*
 * Maps a list index to the content type of the item there; an out-of-range index throws.
 */
package com.dortanor.xtv.ui.home

class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
