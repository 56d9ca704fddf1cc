/*
 * Key selector that returns null for every item, kept as a stateless singleton.
 */
package com.dortanor.xtv.ui.home

private object NullItemKey : (HomeItem) -> Any? {
    override fun invoke(item: HomeItem): Any? = null
}
