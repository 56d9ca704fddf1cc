/*
 * Turns a per-item key function into an index lookup over a fixed item list.
 */
package com.dortanor.xtv.ui.epg

private class EpgTimelineKeyed(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
