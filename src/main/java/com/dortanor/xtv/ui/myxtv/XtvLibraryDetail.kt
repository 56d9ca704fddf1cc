/*
 * Shows the detail screen for the title the view model has selected, and sends play, favorite,
 * season and episode actions back to the view model. It reads the view model's flows and the
 * shared playback coordinator's state. Local season and episode picks reset whenever the selected
 * title's id changes. When the player hands back an episode, that episode overrides the local
 * picks, and returning from a different movie opens that movie instead. Nothing is drawn while
 * playback is fullscreen.
 */
package com.dortanor.xtv.ui.myxtv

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
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.player.playerContentReturn
import com.dortanor.xtv.ui.player.playerEpisodeReturn

@Composable
fun XtvLibraryDetail(
    viewModel: MyXtvViewModel,
    rect: Rect = Rect.Zero,
    onToggleFavorite: (Title) -> Unit = viewModel::toggleFavorite,
    origin: PlayerOrigin? = null,
    source: String = "MY_XTV"
) {
    val selected by viewModel.selectedTitle.collectAsState()
    val series by viewModel.seriesDetail.collectAsState()
    val seriesLoading by viewModel.seriesLoading.collectAsState()
    val seriesError by viewModel.seriesError.collectAsState()
    val notice by viewModel.notice.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val programs by viewModel.programs.collectAsState()
    val context = LocalContext.current
    // Keyed on the context, so the coordinator is looked up once per context rather than on every
    // recomposition.
    val coordinator = remember(context) { PlaybackCoordinator.getInstance(context) }
    val playerState by coordinator.playbackState.collectAsState()

    // Keyed on the selected id, so picking another title drops the season and episode chosen for
    // the previous one.
    var localSeason by remember(selected?.id) { mutableStateOf<Int?>(null) }
    var localEpisode by remember(selected?.id) { mutableStateOf<String?>(null) }
    val playerReturn = playerEpisodeReturn(series?.id) { returned ->
        localSeason = returned.seasonNumber
        localEpisode = returned.episodeId
    }
    // When coming back from another movie, open that movie instead of the one shown.
    playerContentReturn(source) { returned ->
        if (selected?.kind == "movie" && returned.seriesId == null && returned.contentId != selected?.id) {
            // A null contentId opens nothing. The new Title carries only the id and name, and a
            // missing displayTitle gives an empty name.
            returned.contentId?.let { contentId ->
                viewModel.openTitle(
                    Title(
                        id = contentId,
                        title = returned.displayTitle.orEmpty()
                    )
                )
            }
        }
    }
    // Both return handlers are called before this early exit, so they stay in the composition
    // while the player is fullscreen.
    if (playerState.mode == PlaybackMode.FULLSCREEN) return
    selected?.let { title ->
        XtvCinematicDetail(
            media = title,
            onClose = viewModel::closeSeries,
            onPlay = {
                origin?.capture(title.id)
                viewModel.playFavorite(title, source)
            },
            reduced = HomeMotionEngine.reducedMotion(),
            origin = rect,
            primaryLabel = if (title.kind == "live") "Ver canal" else "Reproducir",
            loading = seriesLoading,
            error = seriesError,
            notice = notice,
            onRetry = { viewModel.openTitle(title) },
            onToggleFavorite = { onToggleFavorite(title) },
            isFavorite = favorites.any { it.homeKey() == title.homeKey() },
            series = series,
            initialSeason = playerReturn?.seasonNumber ?: localSeason,
            restoreEpisodeId = playerReturn?.episodeId ?: localEpisode,
            onSeriesSeasonSelected = { season ->
                localSeason = season
                localEpisode = null
            },
            onEpisodeSelected = { episode ->
                localEpisode = episode.id
                series?.let { detail ->
                    origin?.capture(
                        episode.id,
                        detail.id,
                        detail.seasons.firstOrNull { season -> season.episodes.any { it.id == episode.id } }?.seasonNumber,
                        episode.id
                    )
                    // This runs only once the series detail has loaded. Until then, a tap only
                    // marks the episode locally. The capture above records the season that lists
                    // the episode, or null if no season lists it.
                    viewModel.playSeriesEpisode(detail, episode, source)
                }
            },
            programs = programs
        )
    }
}
