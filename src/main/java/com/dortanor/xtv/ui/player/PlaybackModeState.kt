/*
 * Exposes a coordinator's playback mode to Compose as State that recomposes only when the mode
 * changes.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun PlaybackCoordinator.playbackModeAsState(): State<PlaybackMode> = remember(this) {
    // Keyed on the receiver, so this flow is rebuilt only for a new coordinator; the initial value
    // is read from the current state.
    playbackState
        .map { it.mode }
        .distinctUntilChanged()
}.collectAsState(initial = playbackState.value.mode)
