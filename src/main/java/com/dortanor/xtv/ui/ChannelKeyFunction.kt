/*
 * Turns a per-channel key function into a lookup by index into a fixed list.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.data.local.ChannelEntity

private class ChannelKeyFunction(
    private val key: (ChannelEntity) -> Any,
    private val items: List<ChannelEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
