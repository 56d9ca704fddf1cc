/*
 * Adapts a per-item content-type lambda into an index-based one by looking up items[index], which
 * throws when the index is out of range.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.ui.home.HomeItem

internal class RecentItemsContentType(
    private val contentType: (HomeItem) -> Any?,
    private val items: List<HomeItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
