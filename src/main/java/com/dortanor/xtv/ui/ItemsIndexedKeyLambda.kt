/*
 * Adapts an (index, item) key function to the index-only form by looking up items[i].
 */
package com.dortanor.xtv.ui

internal class ItemsIndexedKeyLambda(
    private val key: (Int, NavigationItem) -> Any?,
    private val items: List<NavigationItem>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return key(i, items[i])
    }
}
