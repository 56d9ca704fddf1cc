/*
 * Turns a per-title key lambda into an index-based one; the index must be within items.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title

internal class ChannelRailKey(
    private val key: (Title) -> Any,
    private val items: List<Title>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
