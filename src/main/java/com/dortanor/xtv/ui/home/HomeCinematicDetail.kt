/*
 * Shows the home screen's cinematic detail card for the selected item and routes its buttons to
 * view-model intents or the play callback. It watches the shared playback coordinator so the card
 * is hidden while playback is fullscreen. It keeps a local season and episode selection, which a
 * return from the player can override. Returning from a different movie in the player reopens info
 * for that movie.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.components.XtvCinematicDetail
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.player.playerContentReturn
import com.dortanor.xtv.ui.player.playerEpisodeReturn

@Composable
internal fun HomeCinematicDetail(
    ui: HomeUiState,
    vm: HomeViewModel,
    origin: Rect,
    reduced: Boolean,
    onClose: () -> Unit,
    onPlay: (HomeItem) -> Unit,
    playerOrigin: PlayerOrigin? = null
) {
    // Nothing is drawn when no detail item is set, and this return comes before the player-return
    // hooks, so they are not registered then.
    val media = ui.detail ?: return
    val context = LocalContext.current
    val coordinator = remember(context) { PlaybackCoordinator.getInstance(context) }
    val playbackState by coordinator.playbackState.collectAsState()
    val seriesId = ui.series?.id
    // Keyed on the series id, so opening another series clears the selected season and episode.
    var playerSeason by remember(seriesId) { mutableStateOf<Int?>(null) }
    var playerEpisodeId by remember(seriesId) { mutableStateOf<String?>(null) }
    // The episode reached in the player is copied into the local selection, and when non-null it
    // also takes precedence over it below.
    val playerReturn = playerEpisodeReturn(seriesId) { playback ->
        playerSeason = playback.seasonNumber
        playerEpisodeId = playback.episodeId
    }
    // Returning from another movie opened in the player shows that movie's info
    playerContentReturn("HOME") { playback ->
        if (media.media.kind == "movie" && playback.seriesId == null && playback.contentId != media.media.id) {
            playback.contentId?.let { contentId ->
                val title = Title(id = contentId, title = playback.displayTitle ?: "")
                vm.onIntent(HomeUiIntent.OpenInfo(HomeItem(title)))
            }
        }
    }
    // Checked after the hooks so they keep working while the player covers the screen; only the
    // card is skipped.
    if (playbackState.mode == PlaybackMode.FULLSCREEN) return
    // A pending recovery for this item turns the primary button into a retry; otherwise no
    // progress gives the play or channel label and saved progress gives resume.
    val recovering = ui.recovery?.item?.key == media.key
    // Episodes without a series id get no favourite toggle; picking an episode records its series
    // and containing season on the player origin before the play intent.
    XtvCinematicDetail(
        media = media.media,
        origin = origin,
        reduced = reduced,
        primaryLabel = if (recovering) "Reintentar" else if (media.progress == null) if (media.media.kind == "live") "Ver canal" else "Reproducir" else "Reanudar",
        loading = ui.detailLoading,
        error = ui.detailError,
        notice = ui.notice,
        onClose = onClose,
        onPlay = { if (recovering) vm.onIntent(HomeUiIntent.RetryRecovery) else onPlay(media) },
        onRetry = { vm.onIntent(HomeUiIntent.OpenInfo(media, ui.detailFocusEpisodes)) },
        onToggleFavorite = if (media.media.kind == "episode" && media.seriesId == null) null else {{ vm.onIntent(HomeUiIntent.ToggleFavorite(media)) }},
        isFavorite = ui.favorites.any { it.homeKey() == media.favoriteKey() },
        series = ui.series,
        focusEpisodes = ui.detailFocusEpisodes,
        initialSeason = playerReturn?.seasonNumber ?: playerSeason,
        restoreEpisodeId = playerReturn?.episodeId ?: playerEpisodeId,
        onSeriesSeasonSelected = { seasonNumber ->
            playerSeason = seasonNumber
            playerEpisodeId = null
        },
        onEpisodeSelected = { episode ->
            val currentSeries = ui.series ?: return@XtvCinematicDetail
            playerOrigin?.capture(
                contentId = episode.id,
                seriesId = currentSeries.id,
                seasonNumber = currentSeries.seasons.find { season -> season.episodes.any { it.id == episode.id } }?.seasonNumber,
                episodeId = episode.id
            )
            vm.onIntent(HomeUiIntent.PlayEpisode(currentSeries.id, episode.id))
        },
        programs = ui.programs
    )
}
