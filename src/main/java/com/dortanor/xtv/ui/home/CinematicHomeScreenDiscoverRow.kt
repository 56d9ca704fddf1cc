/*
 * Renders one lazy-list item, the discover rail, by calling HomeRail with the discover items and
 * five callbacks. Each callback is remembered and rebuilt only when an input it captures
 * changes. The focus and select handlers capture the same item lists, lanes, slide and
 * ambient controller, so a change to any of these rebuilds both. Row scroll states go into the
 * shared rowStates map, and the menu and info callbacks write into the menu, detailOrigin and
 * actualFocus states held by the caller.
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
 * Holds every value the rail's callbacks capture, and is itself the item content. remember compares
 * its keys with equals, so a new list with equal contents keeps the handlers that use it.
 */
internal class CinematicHomeScreenDiscoverRow(
    private val discoverItems: List<HomeItem>,
    private val posterWidth: Dp,
    private val reduced: Boolean,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val rowStates: MutableMap<String, LazyListState>,
    private val modalReturnKey: Array<String>,
    private val heroRequester: FocusRequester,
    private val actualFocus: MutableState<String?>,
    private val menu: MutableState<ContextTarget?>,
    private val detailOrigin: MutableState<Rect>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // heroRequester and actualFocus are captured but are not remember keys.
        val focusHandler = remember(focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes) {
            CinematicHomeTrackedFocus(heroRequester, focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes, actualFocus)
        }
        // These are the focus handler's inputs without focusRegistry, so a registry change alone
        // keeps the old record handler.
        val recordHandler = remember(viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes) {
            CinematicHomeRecordFocus(viewModel, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, lanes, actualFocus, uiState, ambient)
        }
        // Stores the scroll state under its lane key, and a repeated key overwrites the earlier
        // state, so each lane keeps one entry.
        val registerRowHandler = remember(rowStates) { { lane: String, state: LazyListState -> rowStates[lane] = state } }
        // Only focusRegistry is a key; menu is read through this row instance.
        val openMenuHandler = remember(focusRegistry) {
            { item: HomeItem, key: String, flag: Boolean -> openMenu(focusRegistry, menu, item, key, flag) }
        }
        // Opens the info view for the item through showInfo with the flag left at its default.
        val showInfoHandler = remember(modalReturnKey, viewModel, focusRegistry) {
            { item: HomeItem -> showInfo(modalReturnKey, viewModel, focusRegistry, actualFocus, detailOrigin, item) }
        }
        // Passes the rail its title, the key "discover", the items, poster width, a zero Dp and
        // the reduced flag, then the five cached callbacks.
        HomeRail(
            "XTV Descubre",
            "discover",
            discoverItems,
            posterWidth,
            0.dp,
            reduced,
            focusHandler,
            recordHandler,
            registerRowHandler,
            openMenuHandler,
            showInfoHandler,
            null,
        )
    }
}
