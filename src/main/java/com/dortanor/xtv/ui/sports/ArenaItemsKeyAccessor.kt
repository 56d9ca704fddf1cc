/*
 * Turns an index lookup into a key computed from that item.
 */
package com.dortanor.xtv.ui.sports

internal class ArenaItemsKeyAccessor(
    private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
