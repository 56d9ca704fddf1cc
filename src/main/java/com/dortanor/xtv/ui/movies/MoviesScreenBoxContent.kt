package com.dortanor.xtv.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.TvAppendErrorItem
import com.dortanor.xtv.ui.components.TvAppendLoadingItem
import com.dortanor.xtv.ui.components.XtvCatalogPosterMinWidth
import com.dortanor.xtv.ui.components.XtvEmptyState
import com.dortanor.xtv.ui.components.XtvErrorState
import com.dortanor.xtv.ui.components.XtvPosterSkeletonGrid
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.player.PlayerReturnContext
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.XtvAmbientController

/**
 * Builds the movie catalogue as a fixed-column lazy grid inside the box's constraints. It draws
 * paged poster tiles, then one full-row item for the loading, error or empty state when no items
 * exist, then a full-row footer while more pages load or fail.
 */
@Composable
internal fun BoxWithConstraintsScope.MoviesScreenBoxContent(
    restoredOrigin: PlayerReturnContext?,
    gridState: LazyGridState,
    movies: LazyPagingItems<Title>,
    bounds: MutableMap<String, Rect>,
    viewModel: MoviesViewModel,
    playerOrigin: PlayerOrigin,
    favoritesState: State<List<Title>>,
    library: MyXtvViewModel,
    protection: XtvProfilesViewModel,
    requesters: MutableMap<String, FocusRequester>,
    ambient: XtvAmbientController,
    queryState: State<String>,
    searchText: TextFieldState,
    searchOpenState: MutableState<Boolean>,
    selectedIdState: State<String?>,
    catalogAlphaState: State<Float>,
    returnKeyState: MutableState<String?>,
    originState: MutableState<Rect>,
    focusSearchResultState: MutableState<Boolean>,
    searchKeyboardState: MutableIntState,
) {
    // These state values are read here, so the composable recomposes when the selection or the
    // query changes.
    val selectedId = selectedIdState.value
    val query = queryState.value
    // Keying on both values restarts the effect on every category switch or query change, passing
    // the restored origin and grid state to scrollGridToTop again after the list has changed.
    LaunchedEffect(selectedId, query) {
        scrollGridToTop(restoredOrigin, gridState)
    }
    // Worked example: if the minimum poster width were 140.dp, a 960.dp box gives (960 + 12) /
    // (140 + 12) ≈ 6.39, which truncates to 6 columns. Each tile is then (960 - 12 - 12 × 5) / 6 =
    // 148.dp.
    val posterGap = 12.dp
    // As many poster columns as fit the width, kept between 3 and 8.
    val columns =
        ((maxWidth + posterGap) / (XtvCatalogPosterMinWidth + posterGap)).toInt()
            .coerceIn(3, 8)
    // Width left for one tile once the edge gutter and the gaps between columns are taken out.
    val tileWidthDp =
        (maxWidth - 12.dp - posterGap * (columns - 1)) / columns
    // The same column count feeds the skeleton below, so the placeholder lines up with the real
    // grid.
    val cells: GridCells.Fixed = GridCells.Fixed(columns)
    // The catalogue alpha applies only when posters are present. With zero items the skeleton,
    // error or empty panel stays fully opaque.
    val modifier: Modifier = Modifier
        .fillMaxSize()
        .alpha(
            (if (movies.itemCount > 0) catalogAlphaState.value else 1.0f)
        )
        .safeFocusRestorer()
    val horizontalArrangement: Arrangement.HorizontalOrVertical =
        Arrangement.spacedBy(
            posterGap
        )
    val verticalArrangement: Arrangement.HorizontalOrVertical =
        Arrangement.spacedBy(
            16.dp
        )
    // The start and end padding add up to the 12.dp gutter that tileWidthDp subtracts, so the
    // computed cell width matches the space the grid actually gives each column.
    val contentPadding: PaddingValues = PaddingValues(
        start = 6.dp,
        top = 8.dp,
        end = 6.dp,
        bottom = 24.dp,
    )
    LazyVerticalGrid(
        columns = cells,
        modifier = modifier,
        state = gridState,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        horizontalArrangement = horizontalArrangement,
    ) {
        // Keying by Title.id keeps each tile's identity stable as pages load or reorder, so scroll
        // and focus stay with the same title. itemKey also supplies a key for positions whose data
        // has not loaded yet.
        items(
            count = movies.itemCount,
            key = movies.itemKey { it.id },
            contentType = movies.itemContentType { "poster" },
        ) { index ->
            MoviesGridItem(
                movies = movies,
                bounds = bounds,
                viewModel = viewModel,
                playerOrigin = playerOrigin,
                library = library,
                protection = protection,
                returnKey = returnKeyState,
                origin = originState,
                favorites = favoritesState,
                requesters = requesters,
                width = tileWidthDp,
                ambient = ambient,
            )(this, index)
        }
        // The status panel appears only when paging reports no items. Once any poster exists,
        // refresh states show nothing here.
        if (movies.itemCount == 0) {
            item(
                span = {
                    GridItemSpan(maxLineSpan)
                },
            ) {
                // Reading the refresh state here means the panel switches between skeleton, error
                // and empty as loading progresses.
                val refresh = movies.loadState.refresh
                if (refresh is LoadState.Loading) {
                    XtvPosterSkeletonGrid(
                        Modifier,
                        columns,
                        2,
                        "Cargando películas"
                    )
                } else if (refresh is LoadState.Error) {
                    // Retry asks the paging source to redo the failed load. The panel stays in
                    // place until items arrive.
                    XtvErrorState(
                        "No pudimos abrir el catálogo.",
                        { movies.retry() }
                    )
                } else {
                    // The query is read again at this point so the empty message reflects the
                    // search text current when this item composes.
                    val hasQuery =
                        queryState.value.isNotBlank()
                    val title =
                        if (hasQuery) "Sin coincidencias" else "Aún no hay películas aquí"
                    val message = if (hasQuery) {
                        "Prueba otro nombre o cambia de categoría."
                    } else {
                        "Prueba otra categoría para seguir explorando."
                    }
                    val actionText =
                        if (hasQuery) "Limpiar búsqueda" else "Ver todo"
                    XtvEmptyState(
                        title,
                        message,
                        Modifier,
                        "", actionText,
                        {
                            emptyStateAction(
                                viewModel,
                                queryState,
                                searchText,
                                focusSearchResultState,
                                searchOpenState,
                                searchKeyboardState,
                            )
                        }
                    )
                }
            }
        }
        // The append footer does not depend on itemCount and follows the posters as its own full
        // row. A NotLoading append adds no item.
        val append = movies.loadState.append
        if (append is LoadState.Loading) {
            item(
                span = {
                    GridItemSpan(maxLineSpan)
                },
            ) {
                TvAppendLoadingItem()
            }
        } else if (append is LoadState.Error) {
            item(
                span = {
                    GridItemSpan(maxLineSpan)
                },
            ) {
                // This retry repeats the failed page load, and the posters already shown stay in
                // place.
                TvAppendErrorItem(
                    { movies.retry() }
                )
            }
        }
    }
}

// With a search active the action clears it; otherwise it goes back to all categories.
private fun emptyStateAction(
    viewModel: MoviesViewModel,
    queryState: State<String>,
    searchText: TextFieldState,
    focusSearchResultState: MutableState<Boolean>,
    searchOpenState: MutableState<Boolean>,
    searchKeyboardState: MutableIntState,
) {
    // A whitespace-only query counts as no search, so it falls through to the category reset.
    if (queryState.value.isNotBlank()) {
        // keepSearchOpen is false, so clearing from the empty state also closes the search instead
        // of leaving it open.
        clearSearch(
            searchText = searchText,
            viewModel = viewModel,
            focusSearchResultState = focusSearchResultState,
            searchOpenState = searchOpenState,
            searchKeyboardState = searchKeyboardState,
            keepSearchOpen = false,
        )
    } else {
        viewModel.onIntent(MoviesUiIntent.SelectCategory(null))
    }
}
