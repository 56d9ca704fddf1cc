/*
 * Returns null for any item, so no item gets its own value.
 */
package com.dortanor.xtv.ui.search

/** Default per-item value for the recents list: none. */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
