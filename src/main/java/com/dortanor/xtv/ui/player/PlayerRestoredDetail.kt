/*
 * Shows a resumable detail screen rebuilt from a player return envelope. It asks
 * PlayerBrowseViewModel to load the envelope. Once the restored state belongs to the same owner,
 * it renders XtvCinematicDetail, but it draws nothing while the shared PlaybackCoordinator is
 * fullscreen. Season and episode choices, made here or reported back by the player, drive the
 * selection and decide which episode playRestoration resumes.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.components.XtvCinematicDetail
import com.dortanor.xtv.ui.home.HomeMotionEngine

/**
 * Defaults to null, so readers outside a provider see no restoration context.
 */
val LocalPlayerReturnRestoration =
    staticCompositionLocalOf<PlayerReturnContext?> { null }

@Composable
fun PlayerRestoredDetail(
    envelope: PlayerResumeEnvelope,
    onDismiss: () -> Unit
) {
    val browse: PlayerBrowseViewModel = hiltViewModel()
    val restored by browse.restored.collectAsState()
    val context = LocalContext.current
    // Keyed on context, so the coordinator lookup is not repeated on every recomposition.
    val coordinator = remember(context) { PlaybackCoordinator.getInstance(context) }
    val playbackState by coordinator.playbackState.collectAsState()
    // Keyed on the envelope owner: a new owner resets the selection to the envelope's values,
    // while the same owner keeps the user's choices.
    var returnedSeason by remember(envelope.context.owner) { mutableStateOf(envelope.context.seasonNumber) }
    var returnedEpisodeId by remember(envelope.context.owner) { mutableStateOf(envelope.context.episodeId) }
    // An episode reported by the player also overwrites the local selection, and this returned
    // value wins when rendering.
    val episodeReturn =
        playerEpisodeReturn(envelope.context.seriesId) { origin ->
            returnedSeason = origin.seasonNumber
            returnedEpisodeId = origin.episodeId
        }
    // A movie returned from the player that differs from the shown one is reloaded as the restored detail.
    playerContentReturn(envelope.context.surface) { origin ->
        if (origin.seriesId == null && origin.contentId != restored?.media?.id) {
            browse.loadRestoration(
                envelope.copy(
                    context = origin,
                    domain = "VOD_MOVIE",
                    title = origin.displayTitle ?: envelope.title
                )
            )
        }
    }
    // Reloads whenever the envelope changes.
    LaunchedEffect(envelope) { browse.loadRestoration(envelope) }

    if (playbackState.mode == PlaybackMode.FULLSCREEN) return
    // Ignores a state left from another owner's load, so nothing shows until the matching
    // restoration arrives.
    val state = restored?.takeIf { it.envelope.context.owner == envelope.context.owner } ?: return
    XtvCinematicDetail(
        media = state.media,
        onClose = onDismiss,
        onPlay = { browse.playRestoration(returnedEpisodeId) },
        reduced = HomeMotionEngine.reducedMotion(),
        primaryLabel = "Reanudar",
        loading = state.loading,
        error = state.error,
        onRetry = { browse.loadRestoration(envelope) },
        series = state.series,
        initialSeason = episodeReturn?.seasonNumber ?: returnedSeason,
        restoreEpisodeId = episodeReturn?.episodeId ?: returnedEpisodeId,
        onSeriesSeasonSelected = {
            returnedSeason = it
            returnedEpisodeId = null
        },
        onEpisodeSelected = { browse.playRestoration(it.id) }
    )
}
