/*
 * Turns a per-channel content-type function into lookups by index; an out-of-range index throws
 * from the list.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.data.local.ChannelEntity

private class ChannelContentTypeFunction(
    private val contentType: (ChannelEntity) -> Any?,
    private val items: List<ChannelEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
