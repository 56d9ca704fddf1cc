/*
 * Turns the tracked helper into a function object from a lane key to a Modifier. It holds all the
 * screen-level focus inputs, so a rail only has to supply its lane.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.ui.theme.XtvAmbientController

/**
 * Because it implements (String) -> Modifier, an instance can be remembered and passed wherever a
 * lane-to-modifier lambda is expected.
 */
internal class CinematicHomeTrackedFocus(
    private val heroRequester: FocusRequester,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val actualFocus: MutableState<String?>,
) : (String) -> Modifier {
    /**
     * Each call forwards the stored values plus the lane to tracked and returns its Modifier as
     * is.
     */
    override fun invoke(lane: String): Modifier =
        tracked(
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
            lane
        )
}
