/*
 * Composes the play button's label from the player status. Only PLAYING shows the pause text;
 * every other status shows the play text. Reading state.value during composition updates the label
 * when the status changes.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.tv.material3.Text
import com.dortanor.xtv.player.PlayerStatus
import com.dortanor.xtv.player.PlayerUiState

@Suppress("FunctionName")
internal class TvPlayerOverlayPlayLabel(
    private val state: State<PlayerUiState>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (state.value.status == PlayerStatus.PLAYING) "Pausar" else "Reproducir")
    }
}
