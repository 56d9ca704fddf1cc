/*
 * Turns a per-item content type function into an index lookup. An index out of range throws.
 */
package com.dortanor.xtv.ui.epg

private class EpgTimelineContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
