/*
 * Wraps play as a one-argument function reference. The player origin, the three return key arrays,
 * the view model, the focus state and the live request callback are bound when the action is
 * built, and the item arrives at call time. Arrays are passed by reference, so play sees their
 * current contents on each call.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState

import com.dortanor.xtv.ui.player.PlayerOrigin

internal class PlayAction(
    private val playerOrigin: PlayerOrigin,
    private val playerReturnKey: Array<String>,
    private val modalReturnKey: Array<String>,
    private val viewModel: HomeViewModel,
    private val actualFocus: MutableState<String?>,
    private val railReturnKey: Array<String>,
    private val onLiveRequest: (HomeLiveRequest) -> Unit
) : (HomeItem) -> Unit {
    /**
     * The item goes last, after the bound values, matching the parameter order of play.
     */
    override fun invoke(item: HomeItem) {
        play(
            this.playerOrigin,
            this.playerReturnKey,
            this.modalReturnKey,
            this.viewModel,
            this.actualFocus,
            this.railReturnKey,
            this.onLiveRequest,
            item
        )
    }
}
