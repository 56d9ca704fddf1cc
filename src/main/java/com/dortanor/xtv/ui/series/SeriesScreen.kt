/*
 * Renders the series catalog as a paged, filterable grid and opens a cinematic detail overlay with
 * seasons and episodes for the chosen title. State comes from the series, profile and favorites
 * view models, and user actions go back to them as intents or calls. Remembered maps keyed by
 * title id hold focus requesters, on-screen bounds and per-series episode grid states. Restoration
 * after returning from the player uses these maps, and the category and search text, to put focus
 * and scroll position back. Focus moves wait for frames so that the target items have been laid
 * out first.
 */
package com.dortanor.xtv.ui.series

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.repository.toTitle
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.LocalBackToTopNav
import com.dortanor.xtv.ui.components.XtvCatalogBrowser
import com.dortanor.xtv.ui.components.XtvCatalogSearchBar
import com.dortanor.xtv.ui.components.XtvCinematicDetail
import com.dortanor.xtv.ui.components.XtvSeriesDetailContent
import com.dortanor.xtv.ui.epg.AdultPinDialog
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.movies.movieCategoryGroups
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.player.LocalPlayerReturnRestoration
import com.dortanor.xtv.ui.player.PlayerRestorationFocus
import com.dortanor.xtv.ui.player.RestorePagedPlayerAnchor
import com.dortanor.xtv.ui.player.playbackModeAsState
import com.dortanor.xtv.ui.player.playerAnchor
import com.dortanor.xtv.ui.player.playerEpisodeReturn
import com.dortanor.xtv.ui.player.rememberPlayerOrigin
import com.dortanor.xtv.ui.settings.XtvProfileProtectionDialog
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.LocalXtvAmbient

/**
 * Draws the dialogs ahead of the catalog box: adult PIN, profile protection, then profile PIN. The
 * detail overlay is drawn after the catalog so it sits above it.
 */
@Composable
fun SeriesScreen(model: SeriesViewModel = hiltViewModel()) {
    val profilesModel: XtvProfilesViewModel = hiltViewModel()
    val lockEditor by profilesModel.lockEditor.collectAsState()
    val profiles by profilesModel.profiles.collectAsState()
    val busy by profilesModel.busy.collectAsState()
    val pinVisible by profilesModel.pinVisible.collectAsState()
    val pinError by profilesModel.pinError.collectAsState()
    val pinTitle by profilesModel.pinTitle.collectAsState()
    val searchQuery by model.searchQuery.collectAsState()
    val selectedCategoryId by model.selectedCategoryId.collectAsState()
    val adultPinVisible by model.adultPinVisible.collectAsState()
    val adultPinLoading by model.adultPinLoading.collectAsState()
    val adultPinError by model.adultPinError.collectAsState()
    // A new paging stream is collected whenever the category or the trimmed query changes.
    val series = key(selectedCategoryId, searchQuery.trim()) { model.series.collectAsLazyPagingItems() }
    val textState = rememberTextFieldState(searchQuery)
    // Saved across configuration changes, and starts open when a query already exists, so a
    // restored non-blank query shows its bar.
    val searchOpenState = rememberSaveable { mutableStateOf(searchQuery.isNotBlank()) }
    var searchOpen by searchOpenState
    // A counter, not a flag: each increment passes a new value to the search bar when search is
    // opened or cleared without closing.
    val searchKeyboard = remember { mutableIntStateOf(0) }
    // Set true only when a search is submitted; the effect at the search focus step acts on it
    // once and then resets it.
    val searchFocusResultState = remember { mutableStateOf(false) }
    var searchFocusResult by searchFocusResultState
    // Holds the text as it was at submit time; the focus effect only runs while the live query
    // still equals it, so typing after a submit cancels it.
    var submittedSearch by remember { mutableStateOf<String?>(null) }
    val searchFocus = remember { FocusRequester() }
    val reducedMotion = HomeMotionEngine.reducedMotion()
    // Fades the grid from 0 to 1 once the paging list has any item. Under reduced motion the
    // duration is 0, otherwise 180 ms.
    val catalogAlpha by animateFloatAsState(
        targetValue = if (series.itemCount > 0) 1f else 0f,
        animationSpec = tween(if (reducedMotion) 0 else 180),
        label = "catalogFade",
    )
    val myXtvModel: MyXtvViewModel = hiltViewModel()
    val favorites by myXtvModel.favorites.collectAsState()
    val myXtvNotice by myXtvModel.notice.collectAsState()
    val categories by model.categories.collectAsState()
    val selectedSeries by model.selectedSeries.collectAsState()
    val openingSeries by model.openingSeries.collectAsState()
    val detailError by model.detailError.collectAsState()
    val selectedSeasonNumber by model.selectedSeasonNumber.collectAsState()
    val detailLoading by model.detailLoading.collectAsState()
    val groups = remember(categories) { movieCategoryGroups(categories) }
    val ambient = LocalXtvAmbient.current
    val context: Context = LocalContext.current
    val coordinator = remember { PlaybackCoordinator.getInstance(context) }
    val playbackMode by coordinator.playbackModeAsState()
    val catalogGridState = rememberLazyGridState()
    // A plain map, so adding an entry causes no recomposition. It keeps each series' episode
    // scroll position across reopenings and feeds the "episodes" player anchor.
    val episodeGrids = remember { mutableMapOf<String, LazyGridState>() }
    // Observable map from series id to the episode to highlight on return. It is set when an
    // episode is played or the player returns, and cleared when a season is picked.
    val returningEpisodes = remember { mutableStateMapOf<String, String>() }
    val detailId = selectedSeries?.id
    // When the player returns for this detail, remembers the episode under its series id and
    // selects its season. A missing series id is stored under the empty-string key.
    val episodeReturn = playerEpisodeReturn(detailId) { returned ->
        returned.episodeId?.let { returningEpisodes[returned.seriesId.orEmpty()] = it }
        returned.seasonNumber?.let { model.onIntent(SeriesUiIntent.SelectSeason(it)) }
    }
    // Created lazily by the grid items and never removed, so ids of titles scrolled past keep
    // their requesters.
    val requesters = remember { mutableMapOf<String, FocusRequester>() }
    val bounds = remember { mutableMapOf<String, Rect>() }
    // Id of the last clicked catalog title, used to refocus it after the detail closes and read
    // lazily by the player origin.
    val returnKey = remember { mutableStateOf<String?>(null) }
    val origin = remember { mutableStateOf(Rect.Zero) }
    // Remembers the previous showingDetail so focus is restored only on an open-to-closed change.
    val detailWasOpen = remember { mutableStateOf(false) }
    val restoredOrigin = LocalPlayerReturnRestoration.current?.takeIf { it.surface == "SERIES" }
    // Restore the category and search text the player was opened from.
    LaunchedEffect(restoredOrigin?.owner) {
        restoredOrigin?.let {
            model.selectCategory(it.categoryId)
            model.setSearchQuery(it.filter.orEmpty())
            // Replaces the whole text and puts the caret at the end.
            textState.edit { replace(0, length, it.filter.orEmpty()); selection = TextRange(length) }
            searchOpen = it.filter.orEmpty().isNotBlank()
        }
    }
    // The readiness flag becomes true only after the category and the exact, untrimmed query match
    // the restored ones, which the effect above applies.
    RestorePagedPlayerAnchor(
        restoredOrigin,
        selectedCategoryId == restoredOrigin?.categoryId &&
            searchQuery == restoredOrigin?.filter.orEmpty(),
        series,
        catalogGridState,
    )
    PlayerRestorationFocus(restoredOrigin) { returned ->
        returned.focusKey?.let { key -> runCatching { requesters[key]?.requestFocus() } }
    }
    // The catalog anchor is always captured. The episodes anchor is added only when the selected
    // series already has an episode grid state.
    val playerOrigin = rememberPlayerOrigin("SERIES", selectedCategoryId, searchQuery, { returnKey.value }) {
        mapOf("catalog" to catalogGridState.playerAnchor()) +
            (selectedSeries?.id?.let { id -> episodeGrids[id]?.let { mapOf("episodes" to it.playerAnchor()) }.orEmpty() }.orEmpty())
    }
    // True while a title is still opening as well as once its details are loaded.
    val showingDetail = selectedSeries != null || openingSeries != null
    LaunchedEffect(showingDetail) {
        // Opening (true) or first composition with nothing open (false, false) just records the
        // value and stops. Only a change from true to false goes on to refocus.
        if (showingDetail || !detailWasOpen.value) {
            detailWasOpen.value = showingDetail
            return@LaunchedEffect
        }
        // Wait two frames before moving focus back to the returned catalog item.
        repeat(2) { withFrameNanos {} }
        returnKey.value?.let { key -> requesters[key]?.requestFocus() }
        detailWasOpen.value = showingDetail
    }
    // close = true hides the bar. close = false keeps it open and bumps the keyboard counter.
    fun clearSearch(close: Boolean) {
        textState.edit { replace(0, length, "") }
        model.setSearchQuery("")
        searchFocusResult = false
        if (close) searchOpen = false else searchKeyboard.intValue++
    }
    // After a submitted search finishes loading, focus the first result or return to the search field.
    LaunchedEffect(searchFocusResult, searchQuery, series.itemCount, series.loadState.refresh) {
        // Skips unless a submit is pending, the query is still the submitted one and the refresh
        // has finished loading.
        if (!searchFocusResult || searchQuery != submittedSearch || series.loadState.refresh is LoadState.Loading) {
            return@LaunchedEffect
        }
        // No results: focus goes back to the search field and the pending submit ends.
        if (series.itemCount <= 0) {
            runCatching { searchFocus.requestFocus() }
            searchFocusResult = false
            return@LaunchedEffect
        }
        // Scrolls to the top so item 0 is composed, waits two frames, then focuses it. peek reads
        // the item without triggering a page load.
        catalogGridState.scrollToItem(0)
        repeat(2) { withFrameNanos {} }
        series.peek(0)?.id?.let { id -> runCatching { requesters[id]?.requestFocus() } }
        searchFocusResult = false
    }
    val onBackToTopNav = LocalBackToTopNav.current
    // Disabled while a detail is showing. Otherwise back first closes an open search, then leaves
    // to the top navigation.
    BackHandler(enabled = !showingDetail) {
        if (searchOpen) clearSearch(close = true) else onBackToTopNav()
    }
    if (adultPinVisible) {
        AdultPinDialog(
            adultPinLoading,
            adultPinError,
            { model.submitAdultPin(it) },
            { model.dismissAdultPin() },
        )
    }
    // Shown while a lock target is set; confirming passes that target with the chosen profile ids.
    lockEditor?.let { target ->
        XtvProfileProtectionDialog(
            target,
            profiles,
            busy,
            { profilesModel.dismissLock() },
            { ids, confirmation ->
                profilesModel.requestLock(target, ids, confirmation)
            },
        )
    }
    if (pinVisible) {
        AdultPinDialog(
            busy,
            pinError,
            { profilesModel.submitPin(it) },
            { profilesModel.dismissPin() },
            pinTitle,
        )
    }
    Box(modifier = Modifier.fillMaxSize()) {
        XtvCatalogBrowser(
            "Series",
            groups.platforms,
            groups.genres + groups.other,
            selectedCategoryId,
            {
                // Changing category cancels any pending focus from a submitted search.
                searchFocusResult = false
                model.onIntent(SeriesUiIntent.SelectCategory(it))
            },
            Modifier,
            {
                // Opening search also cancels pending result focus and bumps the counter.
                searchOpen = true
                searchFocusResult = false
                searchKeyboard.intValue++
            },
            if (searchOpen) {
                {
                    XtvCatalogSearchBar(
                        textState,
                        {
                            // The query updates on every keystroke; drifting away from the
                            // submitted text cancels the pending focus.
                            model.setSearchQuery(it)
                            if (it != submittedSearch) searchFocusResult = false
                        },
                        searchFocus,
                        searchKeyboard.intValue,
                        {
                            // The submitted text is recorded before the query is set, so the focus
                            // effect sees them equal.
                            submittedSearch = textState.text.toString()
                            model.setSearchQuery(textState.text.toString())
                            searchFocusResult = true
                        },
                        { clearSearch(close = false) },
                        { clearSearch(close = true) },
                        "Buscar en series",
                    )
                }
            } else {
                null
            },
        ) { gridModifier ->
            BoxWithConstraints(gridModifier) {
                SeriesGridContent(
                    catalogGridState = catalogGridState,
                    restoredOrigin = restoredOrigin,
                    series = series,
                    bounds = bounds,
                    viewModel = model,
                    favs = favorites,
                    library = myXtvModel,
                    protection = profilesModel,
                    requesters = requesters,
                    ambient = ambient,
                    query = searchQuery,
                    searchText = textState,
                    searchOpen = searchOpenState,
                    selectedId = selectedCategoryId,
                    catalogAlpha = catalogAlpha,
                    returnKey = returnKey,
                    origin = origin,
                    focusSearchResult = searchFocusResultState,
                    searchKeyboard = searchKeyboard,
                )
            }
        }
        // Hidden during fullscreen playback. Loaded details take priority; openingSeries is shown
        // while they load.
        if (playbackMode != PlaybackMode.FULLSCREEN) (selectedSeries?.cinematicTitle() ?: openingSeries)?.let { cinematicTitle ->
            // A favorite matches only when its kind is "series" and its id equals this title's.
            val isFavorite = favorites.any { it.kind == "series" && it.id == cinematicTitle.id }
            XtvCinematicDetail(
                cinematicTitle,
                { model.onIntent(SeriesUiIntent.CloseSeries) },
                null,
                origin.value,
                HomeMotionEngine.reducedMotion(),
                loading = detailLoading,
                error = detailError,
                notice = myXtvNotice,
                onRetry = { model.onIntent(SeriesUiIntent.OpenSeries(cinematicTitle)) },
                onToggleFavorite = { myXtvModel.toggleFavorite(cinematicTitle) },
                isFavorite = isFavorite,
            ) { close ->
                val seasonNumber = episodeReturn?.seasonNumber ?: selectedSeasonNumber
                val episodeGrid = episodeGrids.getOrPut(cinematicTitle.id) { LazyGridState() }
                val returnEpisodeId = episodeReturn?.episodeId ?: returningEpisodes[cinematicTitle.id]
                XtvSeriesDetailContent(
                    cinematicTitle,
                    selectedSeries,
                    seasonNumber,
                    { season ->
                        returningEpisodes.remove(cinematicTitle.id)
                        model.onIntent(SeriesUiIntent.SelectSeason(season))
                    },
                    { episode ->
                        selectedSeries?.let { detail ->
                            val season = detail.seasons.firstOrNull { season -> season.episodes.any { it.id == episode.id } }
                            // The origin is captured before the play intent so the return state
                            // exists when playback starts.
                            playerOrigin.capture(episode.id, detail.id, season?.seasonNumber, episode.id)
                            returningEpisodes[detail.id] = episode.id
                            model.onIntent(SeriesUiIntent.PlayEpisode(episode))
                        }
                    },
                    close,
                    episodeGrid,
                    selectedEpisodeId = returnEpisodeId,
                )
            }
        }
    }
}

/**
 * Converts loaded details into the title form the overlay shares with openingSeries.
 */
private fun SeriesDetailDto.cinematicTitle() = toTitle()
