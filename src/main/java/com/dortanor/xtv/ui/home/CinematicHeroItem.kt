/*
 * Lays out the home screen's hero as one lazy-list item and passes it the screen state it needs.
 * The class takes all of that state at construction and has a single composable, Content. Content
 * sets the item's size and then hands every captured value except the height to heroBoxContent.
 * The MutableState holders (actualFocus, sportsDetail, detailOrigin, menu) and the three key
 * arrays are held by reference, not copied. Any write made through them is therefore seen by
 * whoever created them.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.theme.XtvAmbientController

// Hero list item: a full-width box of the hero height holding the hero content.
internal class CinematicHeroItem(
    private val heroHeight: Dp,
    private val heroPresentation: State<HomeHeroPresentation>,
    private val hero: HomeItem?,
    private val viewModel: HomeViewModel,
    private val heroAlpha: Animatable<Float, AnimationVector1D>,
    private val profileGreeting: String?,
    private val currentSlide: HeroSlide?,
    private val playerOrigin: PlayerOrigin,
    private val railReturnKey: Array<String>,
    private val onLiveRequest: (HomeLiveRequest) -> Unit,
    private val onEventRequest: (HomeEventRequest) -> Unit,
    private val modalReturnKey: Array<String>,
    private val focusRegistry: HomeFocusRegistry,
    private val playerReturnKey: Array<String>,
    private val onNavigate: (String) -> Unit,
    private val actualFocus: MutableState<String?>,
    private val sportsDetail: MutableState<SportsEventDto?>,
    private val detailOrigin: MutableState<Rect>,
    private val heroRequester: FocusRequester,
    private val ui: State<HomeUiState>,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val menu: MutableState<ContextTarget?>
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list's
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The height comes from heroHeight rather than from the content. The list therefore always
        // reserves the same space for the hero. BoxWithConstraints also makes the resolved
        // constraints available to its body.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(heroHeight)
        ) {
            // These arguments are positional, so they must follow CinematicHomeHeroContent's parameter order
            // exactly. Several neighbours share a type: three Array<String> keys and four
            // List<HomeItem> lists. Swapping two of them would still compile but would send the
            // wrong data.
            CinematicHomeHeroContent(
                heroPresentation, hero, viewModel, heroAlpha, profileGreeting, currentSlide, playerOrigin,
                railReturnKey, onLiveRequest, onEventRequest, modalReturnKey, focusRegistry, playerReturnKey,
                onNavigate, actualFocus, sportsDetail, detailOrigin, heroRequester, ui, largeItems, selectionItems,
                seriesItems, discoverItems, visibleSlide, ambient, lanes, menu
            )
        }
    }
}
