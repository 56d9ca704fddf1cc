/*
 * A key function that returns null for every item, whatever it gets.
 */
package com.dortanor.xtv.ui.components

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
