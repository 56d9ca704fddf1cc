/*
 * Key function that ignores its item and always returns null.
 */
package com.dortanor.xtv.ui.sports

internal object ArenaItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
