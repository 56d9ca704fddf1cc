/*
 * Binds an item and a key to the menu callback, so invoking it forwards only the Boolean flag.
 */
package com.dortanor.xtv.ui.home

internal class HomeRailMenuToggle(
    private val menu: (HomeItem, String, Boolean) -> Unit,
    private val item: HomeItem,
    private val key: String
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        this.menu.invoke(this.item, this.key, it)
    }
}
