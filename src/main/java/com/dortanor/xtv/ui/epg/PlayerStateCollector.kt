/*
 * Copies every player state into the view model's previewing id, playing id and playback mode,
 * overwriting all three on each emission.
 */
package com.dortanor.xtv.ui.epg

import com.dortanor.xtv.player.PlayerUiState
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStateCollector(private val viewModel: EpgViewModel) :
    FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        with(viewModel) {
            _previewingChannelId.value = value.previewingChannelId
            _playingChannelId.value = value.playingChannelId
            // Maps the player's mode onto the guide's own playback mode
            _playbackMode.value =
                if (value.mode == com.dortanor.xtv.player.PlaybackMode.FULLSCREEN) {
                    PlaybackMode.FULLSCREEN
                } else {
                    PlaybackMode.PREVIEW
                }
        }
    }
}
