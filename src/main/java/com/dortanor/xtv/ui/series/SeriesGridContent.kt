/*
 * Lays out the series catalog as a paged poster grid whose column count follows the available
 * width. Posters come from seriesPosterItem, and full-width rows report refresh and append
 * progress or failure. When the list is empty, the empty state's button either clears the search
 * through clearSearch or resets the category through SeriesUiIntent.SelectCategory(null).
 */
package com.dortanor.xtv.ui.series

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
import androidx.compose.runtime.rememberUpdatedState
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
import com.dortanor.xtv.ui.components.XtvEmptyState
import com.dortanor.xtv.ui.components.XtvErrorState
import com.dortanor.xtv.ui.components.XtvPosterSkeletonGrid
import com.dortanor.xtv.ui.components.TvAppendErrorItem
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.components.XtvCatalogPosterMinWidth
import com.dortanor.xtv.ui.components.TvAppendLoadingItem
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.player.PlayerReturnContext
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.XtvAmbientController

@Composable
internal fun BoxWithConstraintsScope.SeriesGridContent(
    catalogGridState: LazyGridState,
    restoredOrigin: PlayerReturnContext?,
    series: LazyPagingItems<Title>,
    bounds: MutableMap<String, Rect>,
    viewModel: SeriesViewModel,
    favs: List<Title>,
    library: MyXtvViewModel,
    protection: XtvProfilesViewModel,
    requesters: MutableMap<String, FocusRequester>,
    ambient: XtvAmbientController,
    query: String,
    searchText: TextFieldState,
    searchOpen: MutableState<Boolean>,
    selectedId: String?,
    catalogAlpha: Float,
    returnKey: MutableState<String?>,
    origin: MutableState<Rect>,
    focusSearchResult: MutableState<Boolean>,
    searchKeyboard: MutableIntState
) {
    // Runs on first composition and again whenever selectedId or query changes, passing
    // restoredOrigin to scrollToTopIfNotRestored on the shared grid state.
    LaunchedEffect(selectedId, query) {
        scrollToTopIfNotRestored(restoredOrigin, catalogGridState)
    }
    // Columnas que caben en el ancho disponible, limitadas a entre 3 y 8.
    val spanGap = 12.dp
    // Counts how many minimum-width posters plus gaps fit, adding one gap to maxWidth because n
    // columns have only n-1 gaps. For example, with maxWidth 960dp and a 120dp minimum, 972/132 is
    // about 7.36, which truncates to 7 columns.
    val cols = (((maxWidth + spanGap) / (XtvCatalogPosterMinWidth + spanGap)).toInt().coerceIn(3, 8))
    // Subtracts one extra spanGap for the 6dp start and 6dp end content padding, then the gaps
    // between columns. In the 960dp example, (960 - 12 - 72) / 7 gives about 125dp per poster,
    // which is passed to SeriesItemContent.
    val postW = (maxWidth - spanGap - spanGap * (cols - 1)) / cols.toFloat()
    // catalogAlpha applies only while posters exist, so the skeleton, error and empty rows always
    // draw fully opaque.
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (series.itemCount > 0) catalogAlpha else 1f)
            .safeFocusRestorer(),
        state = catalogGridState,
        contentPadding = PaddingValues(start = 6.dp, top = 8.dp, end = 6.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(spanGap)
    ) {
        // Items are keyed by Title.id, and Compose lazy grids reject duplicate keys, so ids must
        // be unique across all loaded pages. A single content type lets every poster slot reuse
        // the same composition.
        items(
            count = series.itemCount,
            key = series.itemKey { it.id },
            contentType = series.itemContentType { "poster" },
        ) { index ->
            SeriesItemContent(series, bounds, viewModel, library, protection, returnKey, origin, rememberUpdatedState(favs), requesters, postW, ambient)(this, index)
        }
        // With no items, one row spanning the whole line shows the state of the refresh load: two
        // skeleton rows while loading, an error with retry on failure, and otherwise an empty
        // message whose wording and action depend on whether the query is blank.
        if (series.itemCount == 0) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                when (series.loadState.refresh) {
                    is LoadState.Loading -> XtvPosterSkeletonGrid(columns = cols, rows = 2, contentDescription = "Cargando series")
                    is LoadState.Error -> XtvErrorState("No pudimos abrir el catálogo.", { series.retry() })
                    else -> XtvEmptyState(
                        title = if (query.isNotBlank()) "Sin coincidencias" else "Aún no hay series aquí",
                        message = if (query.isNotBlank()) "Prueba otro nombre o cambia de categoría." else "Prueba otra categoría para seguir explorando.",
                        actionLabel = if (query.isNotBlank()) "Limpiar búsqueda" else "Ver todo",
                        onAction = {
                            if (query.isNotBlank()) clearSearch(searchText, viewModel, focusSearchResult, searchOpen, searchKeyboard, false) else viewModel.onIntent(
                                SeriesUiIntent.SelectCategory(null)
                            )
                        }
                    )
                }
            }
        }
        // The append footer is checked independently of itemCount, so it can follow loaded
        // posters. It shows a loading row or a retry row, and nothing once appending is idle or
        // complete.
        when (series.loadState.append) {
            is LoadState.Loading -> item(span = { GridItemSpan(maxLineSpan) }) { TvAppendLoadingItem() }
            is LoadState.Error -> item(span = { GridItemSpan(maxLineSpan) }) {
                // series.retry() asks Paging to repeat the failed page load.
                TvAppendErrorItem(
                    onRetry = { series.retry() }
                )
            }
            else -> Unit
        }
    }
}
