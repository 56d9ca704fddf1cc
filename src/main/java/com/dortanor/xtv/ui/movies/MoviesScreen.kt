/*
 * Builds the movie catalog screen: a category browser with an optional search bar over a paged
 * movie grid, plus PIN and profile-lock dialogs and a detail overlay for the chosen title. State
 * comes from three view models (movies, profile protection, favorites) and is read through
 * collectAsState. Cards register one FocusRequester per movie id in a shared map. That map lets a
 * closed detail, a submitted search or a return from the player put focus back on a specific card.
 * A player return replays its category and filter into the model first, and the grid anchor and
 * focus are restored only once both match.
 */
package com.dortanor.xtv.ui.movies

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.LocalBackToTopNav
import com.dortanor.xtv.ui.components.XtvCatalogBrowser
import com.dortanor.xtv.ui.components.XtvCatalogSearchBar
import com.dortanor.xtv.ui.components.XtvCinematicDetail
import com.dortanor.xtv.ui.components.XtvLoadingState
import com.dortanor.xtv.ui.components.XtvErrorState
import com.dortanor.xtv.ui.components.XtvPagingStatusFooter
import com.dortanor.xtv.ui.epg.AdultPinDialog
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.player.LocalPlayerReturnRestoration
import com.dortanor.xtv.ui.player.PlayerRestorationFocus
import com.dortanor.xtv.ui.player.RestorePagedPlayerAnchor
import com.dortanor.xtv.ui.player.playbackModeAsState
import com.dortanor.xtv.ui.player.playerAnchor
import com.dortanor.xtv.ui.player.playerContentReturn
import com.dortanor.xtv.ui.player.rememberPlayerOrigin
import com.dortanor.xtv.ui.settings.XtvProfileProtectionDialog
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.LocalXtvAmbient
import com.dortanor.xtv.ui.theme.XtvSpatialTokens

/**
 * Focus requesters and card bounds live in plain remembered maps, so writing to them never
 * triggers recomposition; only the mutableStateOf holders do.
 */
@Composable
fun MoviesScreen(model: MoviesViewModel = hiltViewModel()) {
    val profilesModel: XtvProfilesViewModel = hiltViewModel()
    val lockEditor by profilesModel.lockEditor.collectAsState()
    val profiles by profilesModel.profiles.collectAsState()
    val busy by profilesModel.busy.collectAsState()
    val pinVisible by profilesModel.pinVisible.collectAsState()
    val pinError by profilesModel.pinError.collectAsState()
    val pinTitle by profilesModel.pinTitle.collectAsState()
    val query by model.searchQuery.collectAsState()
    val activeCategoryId by model.selectedCategoryId.collectAsState()
    val adultVisible by model.adultPinVisible.collectAsState()
    val adultBusy by model.adultPinLoading.collectAsState()
    val adultError by model.adultPinError.collectAsState()
    // A new paging collection per category and trimmed query.
    val movies = key(activeCategoryId, query.trim()) { model.movies.collectAsLazyPagingItems() }
    val queryState = rememberTextFieldState(query)
    // Saved across configuration changes, and starts open when a query already exists.
    val searchVisible = rememberSaveable { mutableStateOf(query.isNotBlank()) }
    // Each increment changes the focusToken passed to the search bar, which is how the code asks
    // it to take focus again.
    val searchFocusToken = remember { mutableIntStateOf(0) }
    // searchActive marks a pending move of focus to the first result, and is set only by a submit;
    // appliedQuery holds the submitted text so that move happens only while the live query still
    // equals it.
    val searchActive = remember { mutableStateOf(false) }
    val appliedQuery = remember { mutableStateOf<String?>(null) }
    // This requester is given only to the search bar, so the empty-result fallback below targets
    // the search bar rather than any movie card.
    val firstMovieFocus = remember { FocusRequester() }
    val reduce = HomeMotionEngine.reducedMotion()
    // Goes to 1 while any movie is loaded and to 0 otherwise, over 180 ms, or at once when reduced
    // motion is on.
    val catalogVisibility by animateFloatAsState(
        targetValue = if (movies.itemCount > 0) 1f else 0f,
        animationSpec = tween(if (reduce) 0 else 180),
        label = "catalogFade",
    )
        val favoritesModel: MyXtvViewModel = hiltViewModel()
        val favorites by favoritesModel.favorites.collectAsState()
        val notice by favoritesModel.notice.collectAsState()
    val appCategories by model.categories.collectAsState()
    val apiCategories by model.platformCategories.collectAsState()
    val selected by model.selectedDetail.collectAsState()
    val detailLoading by model.detailLoading.collectAsState()
    val detailError by model.detailError.collectAsState()
    // Regrouped only when either category list changes.
    val tabs = remember(appCategories, apiCategories) { movieCategoryGroups(appCategories, apiCategories) }
    val ambient = LocalXtvAmbient.current
    val context = LocalContext.current
    val playback = remember { PlaybackCoordinator.getInstance(context) }
    val playbackMode by playback.playbackModeAsState()
    val gridState = rememberLazyGridState()
    // Both maps are keyed by movie id; the grid fills movieFocus, and movieBounds gets the rect of
    // each clicked card.
    val movieFocus = remember { mutableMapOf<String, FocusRequester>() }
    val movieBounds = remember { mutableMapOf<String, Rect>() }
    // Id of the last opened card, which is also the focus key captured for a player return.
    val returnFocusId = remember { mutableStateOf<String?>(null) }
    val selectedRect = remember { mutableStateOf(Rect.Zero) }
    val detailWasVisible = remember { mutableStateOf(false) }
    // A restoration meant for another surface becomes null, so every restoration step below does
    // nothing.
    val playerRestoration = LocalPlayerReturnRestoration.current
        ?.takeIf { it.surface == "MOVIES" }

    // Keyed on the owner, so each restoration is replayed once: category, then model query, then
    // the text field with the cursor at its end, then search bar visibility.
    LaunchedEffect(playerRestoration?.owner) {
        val restored = playerRestoration ?: return@LaunchedEffect
        model.selectCategory(restored.categoryId)
        val filter = restored.filter.orEmpty()
        model.setSearchQuery(filter)
        queryState.edit {
            replace(0, length, filter)
            selection = TextRange(length)
        }
        searchVisible.value = filter.isNotBlank()
    }
    // Readiness requires both the category and the query to equal the restored values, so the
    // anchor is never applied to the previous category's items; a null filter compares as an empty
    // string.
    RestorePagedPlayerAnchor(
        origin = playerRestoration,
        categoryReady = activeCategoryId == playerRestoration?.categoryId &&
            query == playerRestoration?.filter.orEmpty(),
        items = movies,
        grid = gridState,
    )
    // runCatching absorbs the exception requestFocus throws when the requester is not attached to
    // any node.
    PlayerRestorationFocus(playerRestoration) { restored ->
        restored.focusKey?.let { focusKey -> runCatching { movieFocus[focusKey]?.requestFocus() } }
    }
    val categoryId = activeCategoryId
    val searchQuery = query
    // focusKey and aliases are lambdas, so the returned focus id and grid anchor are read when
    // capture runs, not now.
    val restoreContext = rememberPlayerOrigin(
        "MOVIES",
        categoryId,
        searchQuery,
        { returnFocusId.value },
        { mapOf("catalog" to gridState.playerAnchor()) },
    )

    // When the player comes back with a different non-series item while a detail is open, the
    // detail switches to it, built from only its id and display title (empty if missing).
    playerContentReturn("MOVIES") { resolved ->
        if (selected != null && resolved.seriesId == null && resolved.contentId != selected?.id) {
            resolved.contentId?.let { contentId ->
                model.openMovie(
                    Title(id = contentId, title = resolved.displayTitle.orEmpty()),
                )
            }
        }
    }

    // After the detail closes, wait two frames and give focus back to the card that opened it.
    LaunchedEffect(selected?.id) {
        // Only an open-to-closed change restores focus. Opening A sets the flag and returns.
        // Closing with the flag set waits, then focuses A's card. Going from A straight to B keeps
        // the flag and does nothing.
        if (selected != null || !detailWasVisible.value) {
            detailWasVisible.value = selected != null
            return@LaunchedEffect
        }

        // Two frame waits let the grid recompose before focus is requested.
        withFrameNanos { }
        withFrameNanos { }
        returnFocusId.value?.let { movieFocus[it]?.requestFocus() }
        detailWasVisible.value = selected != null
    }

    // Restarts whenever the flag, query, item count or refresh state change, so a pending search
    // focus keeps retrying as paging progresses.
    LaunchedEffect(
        searchActive.value,
        query,
        movies.itemCount,
        movies.loadState.refresh,
    ) {
        // Acts only on a submitted search whose text is still current, and never while the refresh
        // is loading.
        if (!searchActive.value || query != appliedQuery.value) return@LaunchedEffect
        if (movies.loadState.refresh is LoadState.Loading) return@LaunchedEffect

        // Empty results send focus back to the search bar's requester, and clearing the flag stops
        // further attempts.
        if (movies.itemCount <= 0) {
            runCatching { firstMovieFocus.requestFocus() }
            searchActive.value = false
            return@LaunchedEffect
        }

        // Scrolls to the top, waits two frames, then focuses the first card; peek reads the item
        // without marking it accessed, so no page load is triggered.
        gridState.scrollToItem(0)
        withFrameNanos { }
        withFrameNanos { }
        movies.peek(0)?.id?.let { firstId -> runCatching { movieFocus[firstId]?.requestFocus() } }
        searchActive.value = false
    }

    // Empties both the text field and the model query. Collapsing hides the bar; otherwise the
    // token bump refocuses the still-open field.
    fun clearSearch(collapse: Boolean) {
        queryState.edit { replace(0, length, "") }
        model.setSearchQuery("")
        searchActive.value = false
        if (collapse) searchVisible.value = false else searchFocusToken.intValue++
    }

    // The origin is captured with the movie id before playback starts, so a return can find the
    // card.
    fun playMovie(movie: Title) {
        restoreContext.capture(movie.id)
        model.playMovie(movie)
    }

    val backToTop = LocalBackToTopNav.current
    // Back is handled here only while no detail is open: it first closes an open search, and
    // otherwise navigates back to top.
    BackHandler(enabled = selected == null) {
        if (searchVisible.value) clearSearch(collapse = true) else backToTop()
    }
    // Two separate PIN dialogs are used: the adult one driven by the movies model, and the profile
    // one driven by the profiles model, which shares its busy flag with the lock editor.
    if (adultVisible) {
        AdultPinDialog(
            isLoading = adultBusy,
            errorMessage = adultError,
            onConfirm = { model.submitAdultPin(it) },
            onDismiss = { model.dismissAdultPin() },
        )
    }
    lockEditor?.let { selectedTarget ->
        XtvProfileProtectionDialog(
            target = selectedTarget,
            profiles = profiles,
            busy = busy,
            onCancel = { profilesModel.dismissLock() },
            onApply = { ids, mode ->
                profilesModel.requestLock(selectedTarget, ids, mode)
            },
        )
    }
    if (pinVisible) {
        AdultPinDialog(
            isLoading = busy,
            errorMessage = pinError,
            onConfirm = { profilesModel.submitPin(it) },
            onDismiss = { profilesModel.dismissPin() },
            title = pinTitle,
        )
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val platformTabs = tabs.platforms
        val genreTabs = tabs.genres + tabs.other
        // A null slot leaves the browser without a search bar.
        val searchBar: (@Composable () -> Unit)? = if (searchVisible.value) {
            {
                // Typing text that differs from the submitted query cancels any pending focus
                // move. Submitting records the text and sets it again, so the effect's equality
                // check passes. A failed submit clears the text but keeps the bar open and
                // refocused.
                XtvCatalogSearchBar(
                    queryState,
                    { value ->
                        model.setSearchQuery(value)
                        if (value != appliedQuery.value) searchActive.value = false
                    },
                    firstMovieFocus,
                    searchFocusToken.intValue,
                    {
                        appliedQuery.value = queryState.text.toString()
                        model.setSearchQuery(queryState.text.toString())
                        searchActive.value = true
                    },
                    { clearSearch(collapse = false) },
                    { clearSearch(collapse = true) },
                    "Buscar en películas",
                )
            }
        } else {
            null
        }
        // Changing category cancels a pending search focus. Opening search shows the bar and bumps
        // the token, so focus goes to it.
        XtvCatalogBrowser(
            title = "Películas",
            platforms = platformTabs,
            categories = genreTabs,
            selectedId = activeCategoryId,
            onSelect = {
                searchActive.value = false
                model.onIntent(MoviesUiIntent.SelectCategory(it))
            },
            onSearch = {
                searchVisible.value = true
                searchActive.value = false
                searchFocusToken.intValue++
            },
            searchField = searchBar,
        ) { outerModifier ->
        BoxWithConstraints(outerModifier) {
            // Widths under 700 dp get 8 dp on both sides and a compact grid; wider layouts use the
            // desktop margin on the end only.
            val compactPortrait = maxWidth < 700.dp
            Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(
                        start = if (compactPortrait) 8.dp else 0.dp,
                        end = if (compactPortrait) 8.dp else XtvSpatialTokens.SafeHorizontal,
                        bottom = 12.dp,
                    ),
            ) {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    MoviesScreenBoxContent(
                        restoredOrigin = playerRestoration,
                        gridState = gridState,
                        movies = movies,
                        bounds = movieBounds,
                        viewModel = model,
                        playerOrigin = restoreContext,
                        favoritesState = rememberUpdatedState(favorites),
                        library = favoritesModel,
                        protection = profilesModel,
                        requesters = movieFocus,
                        ambient = ambient,
                        queryState = rememberUpdatedState(query),
                        searchText = queryState,
                        searchOpenState = searchVisible,
                        selectedIdState = rememberUpdatedState(activeCategoryId),
                        catalogAlphaState = rememberUpdatedState(catalogVisibility),
                        returnKeyState = returnFocusId,
                        originState = selectedRect,
                        focusSearchResultState = searchActive,
                        searchKeyboardState = searchFocusToken,
                    )
                }
                // The spinner shows only on a first load with nothing displayed; once items exist,
                // the footer reports status instead.
                if (movies.loadState.refresh is LoadState.Loading && movies.itemCount <= 0) {
                    XtvLoadingState(
                        label = "Cargando películas…",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxWidth()
                            .padding(42.dp),
                    )
                }
            }
            val refresh = movies.loadState.refresh
            val append = movies.loadState.append
            // The full error state appears only when refresh failed and no items remain.
            if (refresh is LoadState.Error && movies.itemCount <= 0) {
                XtvErrorState(
                    message = "No se pudo cargar el catálogo",
                    onRetry = { movies.refresh() },
                )
            }
            // After a failed refresh the footer reloads everything with refresh(), while other
            // failures call retry().
            if (movies.itemCount > 0) XtvPagingStatusFooter(
                refresh = refresh,
                append = append,
                itemCount = movies.itemCount,
                emptyLabel = "TODOS LOS TÍTULOS",
                errorLabel = if (refresh is LoadState.Error) "RECARGAR" else "REINTENTAR",
                onRetry = { if (refresh is LoadState.Error) movies.refresh() else movies.retry() },
            )
        }
        }
        }
        // Even with a title selected, the detail is hidden during fullscreen playback; a favorite
        // matches on both kind and id.
        val detail = selected
        if (playbackMode != PlaybackMode.FULLSCREEN && detail != null) {
            XtvCinematicDetail(
                media = detail,
                onClose = { model.onIntent(MoviesUiIntent.CloseDetail) },
                onPlay = { playMovie(detail) },
                origin = selectedRect.value,
                reduced = HomeMotionEngine.reducedMotion(),
                loading = detailLoading,
                error = detailError,
                notice = notice,
                onRetry = { model.openMovie(detail) },
                onToggleFavorite = { favoritesModel.toggleFavorite(detail) },
                isFavorite = favorites.any { it.kind == detail.kind && it.id == detail.id },
            )
        }
    }
}
