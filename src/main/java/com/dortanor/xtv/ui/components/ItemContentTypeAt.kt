/*
 * Maps an index to the content type of `items[index]`. An out-of-range index throws.
 */
package com.dortanor.xtv.ui.components

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
