/*
 * Two composables fire a callback when playback leaves fullscreen and the coordinator's return
 * context belongs to this screen, matched by series id or by surface. Each tracks the previous
 * mode across compositions.
 */
@file:JvmName("PlayerReturnContextKt")

package com.dortanor.xtv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode

@Composable
fun playerEpisodeReturn(seriesId: String?, onReturn: (PlayerReturnContext) -> Unit): PlayerReturnContext? {
    val context = LocalContext.current
    val coordinator = remember(context) { PlaybackCoordinator.getInstance(context) }
    val state by coordinator.playbackState.collectAsState()
    // Keyed on seriesId, so a new series restarts tracking from the current mode.
    var previousMode by remember(seriesId) { mutableStateOf(state.mode) }
    // Non-null only in the composition where the mode goes from FULLSCREEN to another mode; later
    // compositions see the updated previous mode.
    val pending = coordinator.returnContext.value?.takeIf {
        previousMode == PlaybackMode.FULLSCREEN &&
            state.mode != PlaybackMode.FULLSCREEN &&
            seriesId != null &&
            it.seriesId == seriesId
    }
    // Runs after commit, so onReturn fires outside composition, once per transition.
    SideEffect {
        pending?.let(onReturn)
        previousMode = state.mode
    }
    return pending
}

@Composable
fun playerContentReturn(surface: String, onReturn: (PlayerReturnContext) -> Unit): PlayerReturnContext? {
    val context = LocalContext.current
    val coordinator = remember(context) { PlaybackCoordinator.getInstance(context) }
    val state by coordinator.playbackState.collectAsState()
    // Unkeyed, so a different surface keeps the old remembered mode.
    var previousMode by remember { mutableStateOf(state.mode) }
    val pending = coordinator.returnContext.value?.takeIf {
        previousMode == PlaybackMode.FULLSCREEN &&
            state.mode != PlaybackMode.FULLSCREEN &&
            it.surface == surface
    }
    SideEffect {
        pending?.let(onReturn)
        previousMode = state.mode
    }
    return pending
}
