/*
 * Builds two bottom-aligned player sheets on the dark palette: an episode tray for series, with an
 * episode row above a season selector, and a movie tray with a poster row and an optional preview
 * of a chosen title. Both sample the focused item's artwork to tint a vertical gradient behind
 * their content. Both keep maps of FocusRequesters keyed by item, so the same requester follows an
 * item across recompositions and focus can be sent back to it after scrolling, a season change or
 * a closed menu. Choices go up through callbacks such as onPlay, onOpenDetail and onMenuChanged,
 * and focus requests are deferred two frames after scrolling or closing a menu.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.player.SeriesPlaybackContext
import com.dortanor.xtv.ui.settings.LocalXtvExperience
import com.dortanor.xtv.ui.theme.LocalXtvPalette
import com.dortanor.xtv.ui.theme.contextualPanelColor
import com.dortanor.xtv.ui.theme.rememberXtvArtworkColor
import com.dortanor.xtv.ui.theme.xtvDarkPalette
import kotlinx.coroutines.launch

@Composable
fun SeriesEpisodeTray(
    context: SeriesPlaybackContext,
    currentEpisodeId: String?,
    progress: Map<String, ProgressEntity> = emptyMap(),
    onPlay: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
    onMenuChanged: (Boolean) -> Unit = {},
) {
    val seasons = context.seasons
    val initialEpisodeId = currentEpisodeId
    val currentEpisode = context.find(initialEpisodeId ?: "")
    // Keyed on seriesId, so a different series resets the selection. It starts on the current
    // episode's season, else the first season, else null when there are no seasons.
    val selectedSeasonState = remember(context.seriesId) {
        mutableStateOf(currentEpisode?.seasonNumber ?: seasons.firstOrNull()?.seasonNumber)
    }
    var selectedSeasonNumber by selectedSeasonState
    val selectedSeason = seasons.firstOrNull { it.seasonNumber == selectedSeasonNumber }
    val episodes = selectedSeason?.episodes.orEmpty()
    // A miss gives -1, which is clamped to 0. For example, with episodes [e1, e2, e3] and current
    // e2 the index is 1, and a current episode outside this season gives 0.
    val currentIndex = episodes.indexOfFirst { it.id == currentEpisodeId }.coerceAtLeast(0)
    // The initial index only applies on first composition; later season changes scroll through the
    // LaunchedEffect below.
    val trayRowState = rememberLazyListState(initialFirstVisibleItemIndex = currentIndex)
    val seasonRowState = rememberLazyListState(
        initialFirstVisibleItemIndex = seasons.indexOfFirst { it.seasonNumber == selectedSeasonNumber }.coerceAtLeast(0),
    )
    // Plain mutable maps, not state, so adding requesters during composition triggers no
    // recomposition. The episode row and the season selector fill and read them.
    val requestersByEpisodeId = remember(context.seriesId) { mutableMapOf<String, FocusRequester>() }
    val requestersBySeasonNumber = remember(context.seriesId) { mutableMapOf<Int, FocusRequester>() }
    val trayFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val focusedEpisodeState = remember {
        mutableStateOf(if (currentEpisodeId == null) episodes.firstOrNull()?.id else currentEpisodeId)
    }
    var focusedEpisodeId by focusedEpisodeState
    // Non-null while the episode context menu is open. It holds the episode and the card bounds
    // used to place the menu.
    val menuState = remember { mutableStateOf<EpisodeTrayMenu?>(null) }
    var menuEpisodeId by menuState
    val episodeBounds = remember { mutableMapOf<String, Rect>() }
    // Falls back to the first episode when the focused id is not in the selected season, as
    // happens right after browsing to another season.
    val focusedEpisode =
        episodes.firstOrNull { it.id == focusedEpisodeId } ?: episodes.firstOrNull()
    // A blank or missing still falls back to the series artwork, which then drives the sampled
    // tint.
    val artwork =
        (focusedEpisode?.still?.takeIf { it.isNotBlank() } ?: context.artwork)
    val sampledColor by rememberXtvArtworkColor(artwork, false)
    val ambientColor = contextualPanelColor(
        xtvDarkPalette,
        sampledColor,
        LocalXtvExperience.current.ambientEnabled,
    )
    // Uses getOrPut so the sheet and the episode row share one requester instance. When the
    // selected season has no episode at currentIndex, focus starts on the first season's chip, or
    // on key 0 when there are no seasons.
    val initialFocusRequester = episodes.getOrNull(currentIndex)?.let { episode ->
        requestersByEpisodeId.getOrPut(episode.id) { FocusRequester() }
    } ?: requestersBySeasonNumber.getOrPut(seasons.firstOrNull()?.seasonNumber ?: 0) { FocusRequester() }
    // The tray content looks up a requester for every shown episode and every season chip.
    episodes.forEach { episode -> requestersByEpisodeId.getOrPut(episode.id) { FocusRequester() } }
    seasons.forEach { season -> requestersBySeasonNumber.getOrPut(season.seasonNumber) { FocusRequester() } }

    // Skips the effect's first run so that opening the tray keeps the row positioned on the
    // current episode.
    var firstSeasonComposition by remember { mutableStateOf(true) }
    LaunchedEffect(selectedSeasonNumber) {
        if (firstSeasonComposition) {
            firstSeasonComposition = false
        } else {
            // Only later season changes get here. For example, opened on S2E5, moving to S3
            // scrolls to index 0 and focuses S3E1. The effect restarts on each new key, so it
            // reads that season's episodes.
            trayRowState.scrollToItem(0)
            focusedEpisodeId = episodes.firstOrNull()?.id
        }
    }

    fun closeMenu() {
        // The id is read before the menu state is cleared; otherwise the card to refocus would be
        // lost.
        val parentId = menuEpisodeId?.id
        menuEpisodeId = null
        onMenuChanged(false)
        scope.launch {
            // Wait two frames before returning focus to the card that opened the menu.
            withFrameNanos { }
            withFrameNanos { }
            // If no requester was ever registered for that episode, focus is left where it is.
            parentId?.let { requestersByEpisodeId[it]?.requestFocus() }
        }
    }

    // The player trays always use the dark palette.
    CompositionLocalProvider(LocalXtvPalette provides xtvDarkPalette) {
        TvPlayerSheet(
            title = "Episodios de ${context.title}",
            onDismiss = onDismiss,
            initialFocus = initialFocusRequester,
            alignment = Alignment.BottomCenter,
            scrimAlpha = 0f,
        ) { dismiss ->
            // The header with the season chips, the episode row and the context menu of a held
            // card; a chosen episode goes through dismiss and then onPlay.
            SeriesEpisodeTrayContent(
                surface = ambientColor,
                episodes = episodes,
                row = trayRowState,
                context = context,
                currentEpisodeId = currentEpisodeId,
                progress = progress,
                requesters = requestersByEpisodeId,
                seasonRequesters = requestersBySeasonNumber,
                seasonNumberState = selectedSeasonState,
                bounds = episodeBounds,
                onDismiss = onDismiss,
                onPlay = onPlay,
                onMenuChanged = onMenuChanged,
                seasonRow = seasonRowState,
                seasons = seasons,
                focusedIdState = focusedEpisodeState,
                menuState = menuState,
                scope = scope,
            )(this, dismiss)
        }
    }
}

/**
 * Transparent at the top, 86% alpha by 12% of the height and 96% at the bottom. On a 480 dp tray
 * the 86% stop sits at about 57.6 dp.
 */
internal fun trayGradient(surface: Color): Brush =
    Brush.verticalGradient(
        0.00f to Color.Transparent,
        0.12f to surface.copy(alpha = 0.86f),
        1.00f to surface.copy(alpha = 0.96f),
    )

@Composable
fun MovieExploreTray(
    items: List<Title>,
    loading: Boolean = false,
    error: String? = null,
    onRetry: () -> Unit = {},
    onOpenDetail: (Title) -> Unit,
    onDismiss: () -> Unit,
    restoreFocusKey: Int = 0,
    candidate: Title? = null,
    candidateLoading: Boolean = false,
    candidateError: String? = null,
    onPlayCandidate: () -> Unit = {},
    onRetryCandidate: () -> Unit = {},
) {
    // Takes initial focus only when there is neither a candidate nor any item, such as while
    // loading or on error.
    val fallbackFocusRequester = remember { FocusRequester() }
    val previewFocusRequester = remember { FocusRequester() }
    val requestersByTitleId = remember { mutableMapOf<String, FocusRequester>() }
    // Null until a card gains focus; until then the first item counts as focused.
    val focusedTitleState = remember { mutableStateOf<String?>(null) }
    var focusedTitleId by focusedTitleState
    val focusedTitle = items.firstOrNull { it.id == focusedTitleId } ?: items.firstOrNull()
    val listState = rememberLazyListState()
    // The candidate's poster takes priority over the focused card for the tint.
    val artwork = (candidate ?: focusedTitle)?.poster
    val sampledColor by rememberXtvArtworkColor(artwork, false)
    val ambientColor = contextualPanelColor(
        xtvDarkPalette,
        sampledColor,
        LocalXtvExperience.current.ambientEnabled,
    )
    // Initial focus goes first to the preview panel when a candidate exists, then to the focused
    // or first card, then to the fallback.
    val initialFocusRequester = if (candidate != null) {
        previewFocusRequester
    } else if (items.isNotEmpty()) {
        requestersByTitleId.getOrPut((focusedTitle ?: items.first()).id) { FocusRequester() }
    } else {
        fallbackFocusRequester
    }
    // A negative restoreFocusKey, an empty list or a shown candidate skips the restore. Changing
    // the key, the list's emptiness or the candidate id reruns it.
    LaunchedEffect(restoreFocusKey, items.isEmpty(), candidate?.id) {
        if (restoreFocusKey < 0 || items.isEmpty() || candidate != null) return@LaunchedEffect
        // An unset or vanished focused id gives -1, clamped to 0, so focus returns to the first
        // card. The list is non-empty here, so index 0 exists.
        val targetIndex = items.indexOfFirst { it.id == focusedTitleId }.coerceAtLeast(0)
        // Scrolls first so the target card is composed and has attached its requester before the
        // request two frames later.
        listState.scrollToItem(targetIndex)
        withFrameNanos { }
        withFrameNanos { }
        requestersByTitleId[items[targetIndex].id]?.requestFocus()
    }
    CompositionLocalProvider(LocalXtvPalette provides xtvDarkPalette) {
        // The sheet is recreated whenever the selected candidate changes.
        key(candidate?.id ?: "movie_rail") {
        TvPlayerSheet(
            title = if (candidate == null) "M\u00e1s para explorar" else "Pel\u00edcula seleccionada",
            onDismiss = onDismiss,
            initialFocus = initialFocusRequester,
            alignment = Alignment.BottomCenter,
            scrimAlpha = 0f,
        ) { dismiss ->
            // The poster row, or the chosen candidate with its "Ver" button, which takes
            // previewFocusRequester; that is why initial focus goes there whenever a candidate
            // exists.
            with(
                MovieExploreTrayContent(
                    surface = ambientColor,
                    candidate = candidate,
                    loading = loading,
                    error = error,
                    items = items,
                    row = listState,
                    requesters = requestersByTitleId,
                    onOpenDetail = onOpenDetail,
                    candidateError = candidateError,
                    candidateLoading = candidateLoading,
                    onPlayCandidate = onPlayCandidate,
                    play = previewFocusRequester,
                    onRetryCandidate = onRetryCandidate,
                    onRetry = onRetry,
                    focusedId = focusedTitleState,
                ),
            ) { Content(dismiss) }
        }
        }
    }
}
