/*
 * Adapts a per-title content-type lambda into an index-based one by reading items[index] first.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title

internal class ChannelRailContentType(
    private val contentType: (Title) -> Any?,
    private val items: List<Title>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
