/*
 * Wraps recordFocus as a function object from a lane key to Unit. It keeps the home screen's view
 * model, lane lists, slide, focus and ambient state for every call.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dortanor.xtv.ui.theme.XtvAmbientController

internal class CinematicHomeRecordFocus(
    private val viewModel: HomeViewModel,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val lanes: List<HomeFocusLane>,
    private val actualFocus: MutableState<String?>,
    private val uiState: State<HomeUiState>,
    private val ambient: XtvAmbientController,
) : (String) -> Unit {
    /**
     * Returns nothing. Each call passes the captured values followed by the lane, in recordFocus's
     * argument order.
     */
    override fun invoke(lane: String) {
        recordFocus(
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
            lane
        )
    }
}
