/*
 * Partially applies tracked. It captures the home screen's shared focus and content state once and
 * returns a function that needs only an item key to build a focus-tracked Modifier.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.ui.theme.XtvAmbientController

/**
 * Every call of the returned function calls tracked again, so no Modifier is cached between keys.
 */
internal fun CinematicHomeScreenTrackedModifier(heroRequester: FocusRequester, focusRegistry: HomeFocusRegistry, viewModel: HomeViewModel, uiState: State<HomeUiState>, largeItems: List<HomeItem>, selectionItems: List<HomeItem>, seriesItems: List<HomeItem>, discoverItems: List<HomeItem>, visibleSlide: HeroSlide?, ambient: XtvAmbientController, lanes: List<HomeFocusLane>, actualFocus: MutableState<String?>): (String) -> Modifier = { key ->
    tracked(heroRequester, focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes, actualFocus, key)
}
