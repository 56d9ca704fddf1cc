/*
 * Packages the focus-tracking step as a (String) -> Modifier object. It captures the hero
 * FocusRequester, focus registry, view model, item lists, hero slide, ambient controller, lanes
 * and focus state. Each call returns the Modifier that tracked builds for the given key.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.ui.theme.XtvAmbientController

internal class TrackedFocusReference(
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
     * Each call asks tracked for a new Modifier; this object keeps nothing per key between calls.
     */
    override fun invoke(key: String): Modifier {
        return tracked(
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
            key,
        )
    }
}
