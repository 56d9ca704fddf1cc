/*
 * Turns a content-type selector that takes an item into one that takes an index. A null result
 * passes through as is.
 */
package com.dortanor.xtv.ui.home

private class ItemContentTypeAt(
    private val contentType: (HomeItem) -> Any?,
    private val items: List<HomeItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
