/*
 * Binds one history item, its player origin and the view model into a callback that calls
 * playHistory with them.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.player.PlayerOrigin

class MyXtvResumeAction(
    private val item: HomeItem,
    private val playerOrigin: PlayerOrigin,
    private val viewModel: MyXtvViewModel,
) : () -> Unit {
    override fun invoke() {
        playHistory(playerOrigin, viewModel, item)
    }
}
