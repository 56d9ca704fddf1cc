/*
 * Has the same fields and behavior as RecordFocusReference: a (String) -> Unit whose calls pass
 * the captured lists, slide, lanes, focus state, UI state and ambient controller, together with
 * the key, to recordFocus.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dortanor.xtv.ui.theme.XtvAmbientController

internal class RecordFocusReference2(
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
     * Neither class overrides equals, so an instance of this class never equals a
     * RecordFocusReference instance, even when the captured values are identical.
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
