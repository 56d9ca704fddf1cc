/*
 * Builds the continue-watching rail as a lazy-list item by giving HomeRail the resume items plus
 * callbacks for focus tracking, focus recording, row-state registration, context menus, activation
 * and show-all. The class only captures the screen's state and handlers. Content is an extension
 * on LazyItemScope, so it can only be called inside a lazy list's item block. The two focus
 * callbacks are remembered objects, while the other lambdas are built anew on each composition.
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

import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.theme.XtvAmbientController

/**
 * The callbacks below change rowStates, actualFocus, menu, detailOrigin and allContinue in place,
 * so those changes land in the objects passed in and not in copies kept here.
 */
internal class ContinueRowContent(
    private val largeItems: List<HomeItem>,
    private val resumeWidth: Dp,
    private val reduced: Boolean,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val rowStates: MutableMap<String, LazyListState>,
    private val playerOrigin: PlayerOrigin,
    private val playerReturnKey: Array<String>,
    private val modalReturnKey: Array<String>,
    private val railReturnKey: Array<String>,
    private val onLiveRequest: (HomeLiveRequest) -> Unit,
    private val heroRequester: FocusRequester,
    private val actualFocus: MutableState<String?>,
    private val menu: MutableState<ContextTarget?>,
    private val detailOrigin: MutableState<Rect>,
    private val allContinue: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        HomeRail(
            "Seguir viendo",
            "continue",
            largeItems,
            resumeWidth,
            0.dp,
            reduced,
            remember(
                focusRegistry,
                viewModel,
                uiState,
                largeItems,
                selectionItems,
                seriesItems,
                discoverItems,
                visibleSlide,
                ambient,
                lanes,
            ) {
                TrackedFocusReference(
                    heroRequester,
                    focusRegistry,
                    viewModel,
                    uiState,
                    largeItems,
                    selectionItems,
                    seriesItems,
                    discoverItems,
                    visibleSlide,
                    ambient,
                    lanes,
                    actualFocus,
                )
            },
            remember(
                viewModel,
                uiState,
                largeItems,
                selectionItems,
                seriesItems,
                discoverItems,
                visibleSlide,
                ambient,
                lanes,
            ) {
                // Same caching for the recorder, keyed like the tracker minus focusRegistry, which
                // the recorder does not take.
                RecordFocusReference(
                    viewModel,
                    largeItems,
                    selectionItems,
                    seriesItems,
                    discoverItems,
                    visibleSlide,
                    lanes,
                    actualFocus,
                    uiState,
                    ambient,
                )
            },
            { lane, state -> rowStates[lane] = state },
            { item, lane, focused -> openMenu(focusRegistry, menu, item, lane, focused) },
            // Items with progress resume playback; the rest open their details.
            { item ->
                if (item.progress != null) {
                    // The check is only for null, so an item whose progress is zero still goes to
                    // play rather than to details.
                    play(playerOrigin, playerReturnKey, modalReturnKey, viewModel, actualFocus, railReturnKey, onLiveRequest, item)
                } else {
                    // This branch passes no player origin and neither the player nor the rail
                    // return key, only the modal return key and detailOrigin.
                    showInfo(modalReturnKey, viewModel, focusRegistry, actualFocus, detailOrigin, item)
                }
            },
            { allContinue.value = true },
        )
    }
}
