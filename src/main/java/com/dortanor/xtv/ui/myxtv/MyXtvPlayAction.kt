/*
 * Does the same delegation as the resume action: when invoked, it calls playHistory with the bound
 * origin, view model and item.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.player.PlayerOrigin

class MyXtvPlayAction(
    private val item: HomeItem,
    private val playerOrigin: PlayerOrigin,
    private val viewModel: MyXtvViewModel,
) : () -> Unit {
    override fun invoke() {
        playHistory(playerOrigin, viewModel, item)
    }
}
