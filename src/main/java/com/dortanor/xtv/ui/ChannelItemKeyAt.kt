/*
 * Resolves a channel list index to its key by applying key to that item.
 */
package com.dortanor.xtv.ui

private class ChannelItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
