/*
 * Binds one item to a selection callback, giving a no-argument click action.
 */
package com.dortanor.xtv.ui.home

internal class HomeRailSelectItemAction3(
    private val select: (HomeItem) -> Unit,
    private val item: HomeItem
) : () -> Unit {
    override fun invoke() {
        this.select.invoke(this.item)
    }
}
