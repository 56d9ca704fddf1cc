/*
 * Key function that maps every item, null included, to null.
 */
package com.dortanor.xtv.ui.search

object SearchItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
