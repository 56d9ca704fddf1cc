/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.dortanor.xtv.ui.sports

object ArenaChannelsItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
