/*
 * Renders the featured-films rail of the home screen as a lazy-list item and packs the screen's
 * shared state into the arguments HomeRail expects. invoke passes the selection items to HomeRail
 * under the lane id "selection". Alongside them it passes a tracked-modifier factory, a rail
 * handler, and callbacks that record each lane's scroll state in rowStates, open the context menu
 * through menu, and show item details through modalReturnKey and detailOrigin. Each helper and
 * lambda is wrapped in remember, so the same instance is reused across recompositions until one of
 * its keys changes.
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

/**
 * The class stores only references, so writes made through its callbacks to the MutableState
 * fields, rowStates and modalReturnKey are seen by whoever passed them in.
 */
internal class CinematicHomeScreenSelectionRail(
    private val selectionItems: List<HomeItem>,
    private val posterWidth: Dp,
    private val reduced: Boolean,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val largeItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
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
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 0.dp and the trailing null are passed positionally, so their meaning depends on
        // HomeRail's parameter order.
        HomeRail(
            "Películas destacadas",
            "selection",
            selectionItems,
            posterWidth,
            0.dp,
            reduced,
            remember(focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes) {
                // heroRequester and actualFocus are not remember keys, so the factory keeps the
                // values it captured when it was first built for the current keys.
                CinematicHomeScreenTrackedModifier(heroRequester, focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes, actualFocus)
            },
            remember(viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes) {
                // The handler gets the same actualFocus as the tracked modifier, so both work on
                // one shared focus key.
                CinematicHomeRecordFocus(viewModel, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, lanes, actualFocus, uiState, ambient)
            },
            remember(rowStates) { { lane: String, state: LazyListState -> rowStates[lane] = state } },
            remember(focusRegistry) { { item: HomeItem, key: String, scrolling: Boolean -> openMenu(focusRegistry, menu, item, key, scrolling) } },
            remember(modalReturnKey, viewModel, focusRegistry) { { item: HomeItem -> showInfo(modalReturnKey, viewModel, focusRegistry, actualFocus, detailOrigin, item) } },
            null,
        )
    }
}
