/*
 * Maps an index to a key by applying key to items[index]; bad indexes throw.
 */
package com.dortanor.xtv.ui

private class ChannelKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val it = items[index]
        return key(it)
    }
}
