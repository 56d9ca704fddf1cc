/*
 * Wraps leavePlayer as a plain () -> Unit, capturing the return flag, the coordinator and the
 * state holder, so each call passes them to leavePlayer unchanged.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.State
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

@Suppress("FunctionName")
internal class TvPlayerOverlayLeaveAction(
    private val canReturnToLivePreview: Boolean,
    private val coordinator: PlaybackCoordinator,
    private val stateDelegate: State<PlayerUiState>,
) : () -> Unit {
    override fun invoke() = leavePlayer(canReturnToLivePreview, coordinator, stateDelegate)
}
