/*
 * Builds the cinematic home layout as three stacked siblings inside the caller's constraints box.
 * First comes a backdrop of hero scenes that crossfade from the previous slide to the current one.
 * Next is a vertically scrolling focus group of rails chosen by which item lists are non-empty and
 * by the loading and error flags. Last, drawn on top, is an ambient-tinted band across the upper
 * edge. All state is hoisted into the caller: this code reads the hero animation values and ui,
 * and passes the mutable holders down to the sections.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.theme.LocalXtvAmbientColorAnimation
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.xtvBackground

/**
 * Stateless apart from what its arguments hold, so recomposition depends entirely on the passed
 * State objects and lists. Each section receives the other rails' lists along with its own, plus
 * lanes and focusRegistry. sportsDetail and onEventRequest reach only the hero item, and
 * allContinue reaches only the large rail.
 */
@Composable
internal fun CinematicHomeScreenContent(
    scope: BoxWithConstraintsScope,
    reduced: Boolean,
    verticalState: LazyListState,
    emptyContinue: Boolean,
    resumeWidth: Dp,
    heroHeight: Dp,
    posterWidth: Dp,
    rowStates: MutableMap<String, LazyListState>,
    heroPresentation: State<HomeHeroPresentation>,
    heroAlpha: Animatable<Float, AnimationVector1D>,
    heroPresence: State<Float>,
    profileGreeting: String?,
    hero: HomeItem?,
    currentSlide: HeroSlide?,
    heroRequester: FocusRequester,
    focusRegistry: HomeFocusRegistry,
    viewModel: HomeViewModel,
    playerOrigin: PlayerOrigin,
    railReturnKey: Array<String>,
    onLiveRequest: (HomeLiveRequest) -> Unit,
    onEventRequest: (HomeEventRequest) -> Unit,
    modalReturnKey: Array<String>,
    playerReturnKey: Array<String>,
    onNavigate: (String) -> Unit,
    largeItems: List<HomeItem>,
    selectionItems: List<HomeItem>,
    seriesItems: List<HomeItem>,
    discoverItems: List<HomeItem>,
    visibleSlide: HeroSlide?,
    ambient: XtvAmbientController,
    lanes: List<HomeFocusLane>,
    actualFocus: MutableState<String?>,
    menu: MutableState<ContextTarget?>,
    sportsDetail: MutableState<SportsEventDto?>,
    detailOrigin: MutableState<Rect>,
    allContinue: MutableState<Boolean>,
    ui: State<HomeUiState>,
) = with(scope) {
    // Emitted first, so the list and the top band draw over it; it fills the parent regardless of
    // how far the list is scrolled.
    Box(Modifier.fillMaxSize()) {
        // When a previous slide is present it is drawn beneath the current one at 1 − heroAlpha,
        // so the two scenes crossfade. With heroAlpha at 0.3, the old scene shows at 0.7 and the
        // new one at 0.3, each then scaled by homeHeroPhotoAlpha of the presence value. Its
        // semantics are cleared, so accessibility services only see the current scene.
        heroPresentation.value.previous?.let { slide ->
            HomeHeroScene(
                frame = slide,
                heroPresence = heroPresence,
                modifier = Modifier
                    .clearAndSetSemantics { }
                    .graphicsLayer {
                        // The alpha is computed inside the graphicsLayer block, so changes to
                        // heroAlpha or heroPresence update the layer without recomposing
                        // HomeHeroScene.
                        alpha = (1f - heroAlpha.value) * homeHeroPhotoAlpha(heroPresence.value)
                    },
            )
        }
        heroPresentation.value.current?.let { slide ->
            HomeHeroScene(
                frame = slide,
                heroPresence = heroPresence,
                modifier = Modifier.graphicsLayer {
                    // Outside a transition the current slide ignores heroAlpha and uses only the
                    // photo factor. During one, heroAlpha 0.5 and a photo alpha of 0.8 give 0.4.
                    alpha = (if (heroPresentation.value.transitioning) heroAlpha.value else 1f) *
                        homeHeroPhotoAlpha(heroPresence.value)
                },
            )
        }
    }
    // focusGroup makes the whole list a single focus group for directional navigation. Scroll
    // position lives in the hoisted verticalState, so it survives recomposition and the caller can
    // drive it.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .focusGroup(),
        state = verticalState,
        contentPadding = PaddingValues(
            bottom = 32.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The hero is always the first item, keyed stably so its position in verticalState stays
        // anchored while the rails below appear or disappear.
        item(key = "cinematic-hero", contentType = "hero") {
            with(CinematicHeroItem(
                heroHeight = heroHeight,
                heroPresentation = heroPresentation,
                hero = hero,
                viewModel = viewModel,
                heroAlpha = heroAlpha,
                profileGreeting = profileGreeting,
                currentSlide = currentSlide,
                playerOrigin = playerOrigin,
                railReturnKey = railReturnKey,
                onLiveRequest = onLiveRequest,
                onEventRequest = onEventRequest,
                modalReturnKey = modalReturnKey,
                focusRegistry = focusRegistry,
                playerReturnKey = playerReturnKey,
                onNavigate = onNavigate,
                actualFocus = actualFocus,
                sportsDetail = sportsDetail,
                detailOrigin = detailOrigin,
                heroRequester = heroRequester,
                ui = ui,
                largeItems = largeItems,
                selectionItems = selectionItems,
                seriesItems = seriesItems,
                discoverItems = discoverItems,
                visibleSlide = visibleSlide,
                ambient = ambient,
                lanes = lanes,
                menu = menu,
            )) { Content() }
        }
        // Controlled only by emptyContinue and independent of the largeItems check below, so the
        // caller decides whether this placeholder and the large rail can coexist.
        if (emptyContinue) {
            item(key = "continue-empty", contentType = "empty") {
                with(ContinueWatchingPlaceholder(
                    onNavigate = onNavigate,
                    heroRequester = heroRequester,
                    focusRegistry = focusRegistry,
                    viewModel = viewModel,
                    ui = ui,
                    largeItems = largeItems,
                    selectionItems = selectionItems,
                    seriesItems = seriesItems,
                    discoverItems = discoverItems,
                    visibleSlide = visibleSlide,
                    ambient = ambient,
                    lanes = lanes,
                    actualFocus = actualFocus,
                )) { Content() }
            }
        }
        // Each rail is added only when its list is non-empty, so an empty list removes the whole
        // row and its key. allContinue is handed only to this rail.
        if (largeItems.isNotEmpty()) {
            item(key = "large-rail", contentType = "progress-rail") {
                with(ContinueRowContent(
                    largeItems = largeItems,
                    resumeWidth = resumeWidth,
                    reduced = reduced,
                    focusRegistry = focusRegistry,
                    viewModel = viewModel,
                    uiState = ui,
                    selectionItems = selectionItems,
                    seriesItems = seriesItems,
                    discoverItems = discoverItems,
                    visibleSlide = visibleSlide,
                    ambient = ambient,
                    lanes = lanes,
                    rowStates = rowStates,
                    playerOrigin = playerOrigin,
                    playerReturnKey = playerReturnKey,
                    modalReturnKey = modalReturnKey,
                    railReturnKey = railReturnKey,
                    onLiveRequest = onLiveRequest,
                    heroRequester = heroRequester,
                    actualFocus = actualFocus,
                    menu = menu,
                    detailOrigin = detailOrigin,
                    allContinue = allContinue,
                )) { Content() }
            }
        }
        // Uses posterWidth rather than resumeWidth, and shares the "poster-rail" content type with
        // the series and discover rails, so their compositions can be reused for one another.
        if (selectionItems.isNotEmpty()) {
            item(key = "selection-rail", contentType = "poster-rail") {
                CinematicHomeScreenSelectionRail(
                    selectionItems = selectionItems,
                    posterWidth = posterWidth,
                    reduced = reduced,
                    focusRegistry = focusRegistry,
                    viewModel = viewModel,
                    uiState = ui,
                    largeItems = largeItems,
                    seriesItems = seriesItems,
                    discoverItems = discoverItems,
                    visibleSlide = visibleSlide,
                    ambient = ambient,
                    lanes = lanes,
                    rowStates = rowStates,
                    modalReturnKey = modalReturnKey,
                    heroRequester = heroRequester,
                    actualFocus = actualFocus,
                    menu = menu,
                    detailOrigin = detailOrigin,
                )(this)
            }
        }
        // Shares the key "series-rail" with the rail below. The two conditions are exclusive, so
        // the key is never emitted twice in one pass, as LazyColumn requires. While loading with
        // no series items, neither row is shown.
        if (seriesItems.isEmpty() && !ui.value.loading) {
            item(key = "series-rail", contentType = "empty") {
                CinematicHomeScreenSeriesFooter(
                    onNavigate = onNavigate,
                    heroRequester = heroRequester,
                    focusRegistry = focusRegistry,
                    viewModel = viewModel,
                    uiState = ui,
                    largeItems = largeItems,
                    selectionItems = selectionItems,
                    seriesItems = seriesItems,
                    discoverItems = discoverItems,
                    visibleSlide = visibleSlide,
                    ambient = ambient,
                    lanes = lanes,
                    actualFocus = actualFocus,
                )
            }
        }
        // Same key as the empty placeholder but a different contentType. Switching from empty to
        // filled therefore keeps the list position while composing a new kind of content.
        if (seriesItems.isNotEmpty()) {
            item(key = "series-rail", contentType = "poster-rail") {
                SeriesRailItem(
                    seriesItems = seriesItems,
                    posterWidth = posterWidth,
                    reduced = reduced,
                    focusRegistry = focusRegistry,
                    viewModel = viewModel,
                    uiState = ui,
                    largeItems = largeItems,
                    selectionItems = selectionItems,
                    discoverItems = discoverItems,
                    visibleSlide = visibleSlide,
                    ambient = ambient,
                    lanes = lanes,
                    rowStates = rowStates,
                    modalReturnKey = modalReturnKey,
                    heroRequester = heroRequester,
                    actualFocus = actualFocus,
                    menu = menu,
                    detailOrigin = detailOrigin,
                ).Content(this)
            }
        }
        // Last content rail; like the others it disappears entirely when discoverItems is empty.
        if (discoverItems.isNotEmpty()) {
            item(key = "discover-rail", contentType = "poster-rail") {
                CinematicHomeScreenDiscoverRow(
                    discoverItems = discoverItems,
                    posterWidth = posterWidth,
                    reduced = reduced,
                    focusRegistry = focusRegistry,
                    viewModel = viewModel,
                    uiState = ui,
                    largeItems = largeItems,
                    selectionItems = selectionItems,
                    seriesItems = seriesItems,
                    visibleSlide = visibleSlide,
                    ambient = ambient,
                    lanes = lanes,
                    rowStates = rowStates,
                    modalReturnKey = modalReturnKey,
                    heroRequester = heroRequester,
                    actualFocus = actualFocus,
                    menu = menu,
                    detailOrigin = detailOrigin,
                )(this)
            }
        }
        // Appended after every rail, so module errors show at the bottom of the list whenever ui
        // reports any, even while other rails are present.
        if (ui.value.errors.isNotEmpty()) {
            item(key = "module-errors", contentType = "status") {
                CinematicHomeScreenRetryItem(
                    viewModel = viewModel,
                    uiState = ui,
                    heroRequester = heroRequester,
                    focusRegistry = focusRegistry,
                    largeItems = largeItems,
                    selectionItems = selectionItems,
                    seriesItems = seriesItems,
                    discoverItems = discoverItems,
                    visibleSlide = visibleSlide,
                    ambient = ambient,
                    lanes = lanes,
                    actualFocus = actualFocus,
                )(this)
            }
        }
    }
    // Captured at composition; its value is read inside the draw cache below, so the band's tint
    // follows the ambient color animation.
    val ambientLive = LocalXtvAmbientColorAnimation.current
    // Base background color that the band is tinted from before the ambient color is mixed in.
    val canvas = xtvBackground
    // Emitted last so it draws over the scrolling list, pinned by align to the top 100 dp of the
    // constraints box.
    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .height(100.dp)
            .drawWithCache {
                // Ambient-tinted top band fading to transparent; it grows
                // stronger as the hero photo fades out.
                val bandCore = lerp(canvas, ambientLive.value, 0.14f)
                // The gradient stays nearly opaque for the top 55 percent of the height, about 55
                // dp, with alpha going from 0.99 to 0.96. It then fades to fully transparent at
                // the bottom edge.
                val band = Brush.verticalGradient(
                    0f to bandCore.copy(alpha = 0.99f),
                    0.55f to bandCore.copy(alpha = 0.96f),
                    1f to Color.Transparent,
                )
                // Drawn at the complement of the hero photo alpha. A photo alpha of 1 hides the
                // band, and a photo alpha of 0.25 draws it at 0.75. heroPresence is read here at
                // draw time, so presence changes redraw the band without rebuilding the brush.
                onDrawBehind {
                    drawRect(
                        brush = band,
                        alpha = 1f - homeHeroPhotoAlpha(heroPresence.value),
                    )
                }
            },
    )
}
