/*
 * Packages the focus-recording step as a (String) -> Unit object that carries the home screen's
 * lists, hero slide, lanes, focus state, UI state and ambient controller, so a rail can be given
 * one callback value.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dortanor.xtv.ui.theme.XtvAmbientController

internal class RecordFocusReference(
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
     * Only the key varies per call; every other argument passed on is whatever was captured at
     * construction.
     */
    override fun invoke(key: String) {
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
            key,
        )
    }
}
