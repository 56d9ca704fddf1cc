/*
 * Builds the featured-series rail inside the home list. Content turns the screen's shared focus
 * registry, view model, state holders and sibling lane lists into remembered callback objects. It
 * then hands them, with the series items, to HomeRail under the lane key "series". The tracking
 * and recording callbacks both close over the same actualFocus state, so both read and write one
 * shared focused key.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dortanor.xtv.ui.theme.XtvAmbientController

/** Featured series rail shown as one item of the cinematic home list. */
internal class SeriesRailItem(
    private val seriesItems: List<HomeItem>,
    private val posterWidth: Dp,
    private val reduced: Boolean,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val rowStates: MutableMap<String, LazyListState>,
    private val modalReturnKey: Array<String>,
    private val heroRequester: FocusRequester,
    private val actualFocus: MutableState<String?>,
    private val menu: MutableState<ContextTarget?>,
    private val detailOrigin: MutableState<Rect>,
) {
    /**
     * Each callback is remembered, so a recomposition with equal keys reuses the same instance
     * instead of giving HomeRail a new object.
     */
    @Composable
    fun Content(scope: LazyItemScope) {
        // This is rebuilt only when a listed key changes. Otherwise the earlier instance keeps the
        // values it captured when it was built.
        val trackFocus = remember(
            focusRegistry, viewModel, uiState, largeItems, selectionItems,
            seriesItems, discoverItems, visibleSlide, ambient, lanes,
        ) {
            CinematicHomeTrackedFocus(
                heroRequester = heroRequester,
                focusRegistry = focusRegistry,
                viewModel = viewModel,
                uiState = uiState,
                largeItems = largeItems,
                selectionItems = selectionItems,
                seriesItems = seriesItems,
                discoverItems = discoverItems,
                visibleSlide = visibleSlide,
                ambient = ambient,
                lanes = lanes,
                actualFocus = actualFocus,
            )
        }
        // The keys are the same as for trackFocus minus focusRegistry, which this callback does
        // not receive.
        val recordFocus = remember(
            viewModel, uiState, largeItems, selectionItems, seriesItems,
            discoverItems, visibleSlide, ambient, lanes,
        ) {
            CinematicHomeRecordFocus(
                viewModel = viewModel,
                largeItems = largeItems,
                selectionItems = selectionItems,
                seriesItems = seriesItems,
                discoverItems = discoverItems,
                visibleSlide = visibleSlide,
                lanes = lanes,
                actualFocus = actualFocus,
                uiState = uiState,
                ambient = ambient,
            )
        }
        // This records the latest LazyListState a lane reports, replacing any earlier entry under
        // the same lane key. Entries for other lanes are left untouched.
        val rememberRowState: (String, LazyListState) -> Unit = remember(rowStates) {
            { lane, state -> rowStates[lane] = state }
        }
        // The item, its key and the long-press flag are passed through to openMenu together with
        // the captured registry and menu state.
        val openContextMenu: (HomeItem, String, Boolean) -> Unit = remember(focusRegistry) {
            { item, key, fromLongPress -> openMenu(focusRegistry, menu, item, key, fromLongPress) }
        }
        // modalReturnKey is an array held by reference, so anything showInfo writes into it is
        // visible to whoever owns the array.
        val openInfo: (HomeItem) -> Unit = remember(modalReturnKey, viewModel, focusRegistry) {
            { showInfo(modalReturnKey, viewModel, focusRegistry, actualFocus, detailOrigin, it) }
        }
        // Positional arguments in HomeRail's declared order: a zero height and no "see all"
        // action.
        HomeRail(
            "Series destacadas",
            "series",
            seriesItems,
            posterWidth,
            0.dp,
            reduced,
            trackFocus,
            recordFocus,
            rememberRowState,
            openContextMenu,
            openInfo,
            null,
        )
    }
}
