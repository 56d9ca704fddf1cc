/*
 * The class implements (String) -> Modifier, so an instance can be passed wherever that function
 * type is expected and called like tracked("key"). The State and MutableState holders are kept as
 * references. The lists and visibleSlide are also fixed references, chosen when the instance is
 * built.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.ui.theme.XtvAmbientController

// Binds the screen state to the tracked-modifier factory, leaving only the focus key open.
internal class HomeTrackedModifier(
    private val heroRequester: FocusRequester,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val ui: State<HomeUiState>,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val actualFocus: MutableState<String?>
) : (String) -> Modifier {
    /**
     * Each call makes a new modifier, since nothing is cached in this class.
     */
    override fun invoke(key: String): Modifier {
        // The argument order is the same as in ContinueWatchingPlaceholder's direct call, with the
        // key last.
        return tracked(
            heroRequester, focusRegistry, viewModel, ui, largeItems, selectionItems, seriesItems, discoverItems,
            visibleSlide, ambient, lanes, actualFocus, key
        )
    }
}
