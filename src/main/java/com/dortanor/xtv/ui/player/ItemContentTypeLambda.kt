package com.dortanor.xtv.ui.player

/**
 * Maps a list index to the content type of the item at that position.
 */
internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
