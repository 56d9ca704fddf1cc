/*
 * Returns a null key for every index, after reading items[i].
 */
package com.dortanor.xtv.ui

internal class ItemsIndexedNullKeyLambda(
    private val items: List<NavigationItem>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
