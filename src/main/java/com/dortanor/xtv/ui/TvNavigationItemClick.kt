/*
 * Binds one navigation item to onClick so the tab's click passes it.
 */
package com.dortanor.xtv.ui

internal class TvNavigationItemClick(
    private val onClick: (NavigationItem) -> Unit,
    private val item: NavigationItem,
) : Function0<Unit> {
    override fun invoke() {
        onClick(item)
    }
}
