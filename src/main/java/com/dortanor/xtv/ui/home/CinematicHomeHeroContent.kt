/*
 * Draws the home hero's lower-left block: an editorial text area that crossfades between slides,
 * and a row of action buttons whose labels and actions depend on the slide's action type and the
 * item's media kind. The previous, current and transitioning values in the presentation state,
 * together with the shared heroAlpha animatable, drive the crossfade. Each button is wired through
 * tracked and homeInput under the focus key "hero-play" or "hero-info". All of them get the same
 * rails, lanes and focus state, so focus tracking sees one consistent layout. Clicks go to
 * liveRequest, play, showInfo, openMenu or view-model intents. When there is no hero item, a
 * single refresh button takes the "hero-play" key.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.tv.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.theme.XtvAmbientController

import java.util.UUID

/**
 * Declared on BoxWithConstraintsScope because it needs maxHeight for the compact check and align
 * to pin the column to the bottom-start of the enclosing box.
 */
@Composable
internal fun BoxWithConstraintsScope.CinematicHomeHeroContent(
    heroPresentationState: State<HomeHeroPresentation>,
    hero: HomeItem?,
    viewModel: HomeViewModel,
    heroAlpha: Animatable<Float, AnimationVector1D>,
    profileGreeting: String?,
    currentSlide: HeroSlide?,
    playerOrigin: PlayerOrigin,
    railReturnKey: Array<String>,
    onLiveRequest: (HomeLiveRequest) -> Unit,
    onEventRequest: (HomeEventRequest) -> Unit,
    modalReturnKey: Array<String>,
    focusRegistry: HomeFocusRegistry,
    playerReturnKey: Array<String>,
    onNavigate: (String) -> Unit,
    actualFocusState: MutableState<String?>,
    sportsDetailState: MutableState<SportsEventDto?>,
    detailOriginState: MutableState<Rect>,
    heroRequester: FocusRequester,
    uiState: State<HomeUiState>,
    largeItems: List<HomeItem>,
    selectionItems: List<HomeItem>,
    seriesItems: List<HomeItem>,
    discoverItems: List<HomeItem>,
    visibleSlide: HeroSlide?,
    ambient: XtvAmbientController,
    lanes: List<HomeFocusLane>,
    menuState: MutableState<ContextTarget?>,
) {
    // When the presentation has no current frame, the editorial box and its spacer are skipped
    // entirely, but the action buttons below still render.
    val currentFrame = heroPresentationState.value.current
    // The threshold is 355dp. For example, a 340dp box is compact, which gives a 150dp editorial
    // area and a 10dp spacer, while a 400dp box gets 184dp and 14dp.
    val compactHeroHeight = maxHeight < 355.dp
    // Padding comes before fillMaxWidth(0.62f), so the fraction applies to the width left after
    // padding. A 1000dp box leaves 944dp after the 56dp of horizontal padding, so the column is
    // about 585dp wide. clipToBounds keeps overlapping or overflowing editorial text inside the
    // column.
    Column(
        modifier =
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxHeight()
                .padding(start = 32.dp, top = 76.dp, end = 24.dp, bottom = 16.dp)
                .fillMaxWidth(0.62f)
                .clipToBounds(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start,
    ) {
        if (currentFrame != null) {
            // The fixed height keeps the button row from moving when the previous and current
            // editorials differ in length. Both editorials are stacked at bottom-start in the same
            // box.
            Box(
                modifier = Modifier.fillMaxWidth().height(if (compactHeroHeight) 150.dp else 184.dp),
                contentAlignment = Alignment.BottomStart,
            ) {
                // The previous frame is drawn first so the current one paints over it. Its alpha
                // is the complement of heroAlpha: at heroAlpha 0.3 the previous frame shows at 0.7
                // and the current one at 0.3. clearAndSetSemantics hides the outgoing copy from
                // accessibility, so only the current editorial is announced.
                heroPresentationState.value.previous?.let { previous ->
                    HomeHeroEditorial(
                        frame = previous,
                        compact = compactHeroHeight,
                        modifier =
                            Modifier
                                .clearAndSetSemantics { }
                                .graphicsLayer { alpha = 1f - heroAlpha.value },
                        freshnessLabel = profileGreeting,
                    )
                }
                HomeHeroEditorial(
                    frame = currentFrame,
                    compact = compactHeroHeight,
                    modifier =
                        Modifier.graphicsLayer {
                            // The presentation state and heroAlpha are read inside the
                            // graphicsLayer block, so animation frames only update the layer.
                            // Outside a transition the current editorial is fully opaque, whatever
                            // value heroAlpha holds.
                            alpha = if (heroPresentationState.value.transitioning) heroAlpha.value else 1f
                        },
                    freshnessLabel = profileGreeting,
                )
            }
            Spacer(Modifier.height(if (compactHeroHeight) 10.dp else 14.dp))
        }
        // Row returns Unit, so the let result is non-null whenever hero exists. The elvis refresh
        // button therefore appears only when hero is null.
        hero?.let { current ->
            Row(
                modifier =
                    Modifier
                        .height(48.dp)
                        .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A label supplied by the slide always wins. Otherwise the first matching case
                // decides, in order: retry, progress, series, live. A series item with progress
                // gets "Reanudar", because progress is checked before kind.
                val primaryLabel =
                    currentSlide?.primaryLabel
                        ?: when {
                            currentSlide?.actionType == HeroActionType.RETRY_RECOVERY -> "Reintentar"
                            current.progress != null -> "Reanudar"
                            current.media.kind == "series" -> "Ver episodios"
                            current.media.kind == "live" -> "Ver en vivo"
                            else -> "Ver ahora"
                        }
                // OPEN_LIVE and PLAY_LIVE both call liveRequest and differ only in forceInline.
                // Any other action type is decided by media kind in the else branch.
                val onPrimaryClick: () -> Unit =
                    {
                        when (currentSlide?.actionType) {
                            HeroActionType.RETRY_RECOVERY -> viewModel.onIntent(HomeUiIntent.RetryRecovery)
                            HeroActionType.OPEN_LIVE ->
                                liveRequest(
                                    playerOrigin,
                                    viewModel,
                                    railReturnKey,
                                    onLiveRequest,
                                    actualFocusState,
                                    current,
                                    forceInline = false,
                                )
                            HeroActionType.PLAY_LIVE ->
                                liveRequest(
                                    playerOrigin,
                                    viewModel,
                                    railReturnKey,
                                    onLiveRequest,
                                    actualFocusState,
                                    current,
                                    forceInline = true,
                                )
                            HeroActionType.OPEN_EVENT -> {
                                // The return focus key is set before the event is opened so that
                                // focus can come back to the primary button afterwards. A sports
                                // event takes priority: the assignment inside let yields non-null
                                // Unit, so the event request runs only when sportsEvent is null.
                                // Each request gets a fresh UUID, so repeated clicks on the same
                                // event id are still distinct requests.
                                viewModel.liveReturnFocusKey = "hero-play"
                                currentSlide?.sportsEvent?.let { event -> sportsDetailState.value = event }
                                    ?: currentSlide?.event?.let { event ->
                                        onEventRequest(
                                            HomeEventRequest(
                                                eventId = event.id,
                                                requestId = UUID.randomUUID().toString(),
                                            ),
                                        )
                                    }
                            }
                            else ->
                                if (current.media.kind == "series") {
                                    // This branch also covers a null action type. Series items
                                    // open the info view set to episodes, and every other kind
                                    // starts playback.
                                    showInfo(
                                        modalReturnKey,
                                        viewModel,
                                        focusRegistry,
                                        actualFocusState,
                                        detailOriginState,
                                        current,
                                        preferEpisodes = true,
                                    )
                                } else {
                                    play(
                                        playerOrigin,
                                        playerReturnKey,
                                        modalReturnKey,
                                        viewModel,
                                        actualFocusState,
                                        railReturnKey,
                                        onLiveRequest,
                                        current,
                                    )
                                }
                        }
                    }
                // When homeInput reports focus, an OPEN_EVENT slide runs the same action as a
                // click. Any other slide opens the context menu for the current item, anchored to
                // "hero-play", and passes fromKeyboard through.
                val onPrimaryFocus: (Boolean) -> Unit =
                    { fromKeyboard ->
                        if (currentSlide?.actionType == HeroActionType.OPEN_EVENT) {
                            onPrimaryClick()
                        } else {
                            openMenu(focusRegistry, menuState, current, "hero-play", fromKeyboard)
                        }
                    }
                // tracked registers this button under "hero-play" using the shared focus inputs,
                // and homeInput wraps that modifier with the press and focus handlers. The same
                // click lambda serves both onClick and onPress.
                XtvButton(
                    onClick = onPrimaryClick,
                    modifier =
                        homeInput(
                            modifier =
                                tracked(
                                    heroRequester = heroRequester,
                                    focusRegistry = focusRegistry,
                                    viewModel = viewModel,
                                    uiState = uiState,
                                    largeItems = largeItems,
                                    selectionItems = selectionItems,
                                    seriesItems = seriesItems,
                                    discoverItems = discoverItems,
                                    visibleSlide = visibleSlide,
                                    ambient = ambient,
                                    lanes = lanes,
                                    currentFocusState = actualFocusState,
                                    key = "hero-play",
                                ),
                            onPress = onPrimaryClick,
                            onFocused = onPrimaryFocus,
                        ),
                    style = XtvActionStyle.Primary,
                ) { primaryButtonLabel(currentSlide, primaryLabel) }
                // The slide's label wins here as well. The fallback checks live before series, and
                // everything else shows "Información".
                val secondaryLabel =
                    currentSlide?.secondaryLabel
                        ?: when {
                            current.media.kind == "live" -> "Ver guía"
                            current.media.kind == "series" -> "Episodios"
                            else -> "Información"
                        }
                // Action-type checks come before media-kind checks. A retry slide therefore
                // discards recovery, and an event slide handles its event, even when the item is
                // live.
                val onSecondaryClick: () -> Unit =
                    {
                        when {
                            currentSlide?.actionType == HeroActionType.RETRY_RECOVERY ->
                                viewModel.onIntent(HomeUiIntent.DiscardRecovery)
                            currentSlide?.actionType == HeroActionType.OPEN_EVENT -> {
                                viewModel.liveReturnFocusKey = "hero-info"
                                val sportsEvent = currentSlide?.sportsEvent
                                val event = currentSlide?.event
                                // For the secondary button, a sports event navigates to the
                                // "sports" route instead of filling the detail state. A plain
                                // event is requested with openSources set, which the primary
                                // button never sets.
                                if (sportsEvent != null) onNavigate("sports")
                                else if (event != null) {
                                    onEventRequest(
                                        HomeEventRequest(
                                            eventId = event.id,
                                            requestId = UUID.randomUUID().toString(),
                                            openSources = true,
                                        ),
                                    )
                                }
                            }
                            current.media.kind == "live" ->
                                liveRequest(
                                    playerOrigin,
                                    viewModel,
                                    railReturnKey,
                                    onLiveRequest,
                                    actualFocusState,
                                    current,
                                    forceInline = false,
                                )
                            else -> showInfo(modalReturnKey, viewModel, focusRegistry, actualFocusState, detailOriginState, current, preferEpisodes = false)
                        }
                    }
                // Series items show only the primary button, which already opens episodes, unless
                // the slide is a retry-recovery slide that needs the discard action.
                if (current.media.kind != "series" || currentSlide?.actionType == HeroActionType.RETRY_RECOVERY) {
                    // This mirrors the primary focus handler. OPEN_EVENT slides act on focus, and
                    // other slides open the context menu anchored to "hero-info".
                    val onSecondaryFocus: (Boolean) -> Unit =
                        { fromKeyboard ->
                            if (currentSlide?.actionType == HeroActionType.OPEN_EVENT) {
                                onSecondaryClick()
                            } else {
                                openMenu(focusRegistry, menuState, current, "hero-info", fromKeyboard)
                            }
                        }
                    // This button is wired like the primary one but under the key "hero-info", and
                    // it uses the default action style instead of Primary.
                    XtvButton(
                        onClick = onSecondaryClick,
                        modifier =
                            homeInput(
                                modifier =
                                    tracked(
                                        heroRequester = heroRequester,
                                        focusRegistry = focusRegistry,
                                        viewModel = viewModel,
                                        uiState = uiState,
                                        largeItems = largeItems,
                                        selectionItems = selectionItems,
                                        seriesItems = seriesItems,
                                        discoverItems = discoverItems,
                                        visibleSlide = visibleSlide,
                                        ambient = ambient,
                                        lanes = lanes,
                                        currentFocusState = actualFocusState,
                                        key = "hero-info",
                                    ),
                                onPress = onSecondaryClick,
                                onFocused = onSecondaryFocus,
                            ),
                    ) { secondaryButtonLabel(secondaryLabel) }
                }
            }
        } ?: XtvButton(
            onClick = { viewModel.onIntent(HomeUiIntent.Refresh) },
            modifier = tracked(
                heroRequester = heroRequester,
                focusRegistry = focusRegistry,
                viewModel = viewModel,
                uiState = uiState,
                largeItems = largeItems,
                selectionItems = selectionItems,
                seriesItems = seriesItems,
                discoverItems = discoverItems,
                visibleSlide = visibleSlide,
                ambient = ambient,
                lanes = lanes,
                currentFocusState = actualFocusState,
                key = "hero-play",
            ),
            style = XtvActionStyle.Primary,
        ) { idleButtonLabel(uiState) }
    }
}

/** Label of the hero's primary button; the slide's own label already won when it was chosen. */
@Composable
private fun primaryButtonLabel(slide: HeroSlide?, label: String) {
    Text(label)
}

@Composable
private fun secondaryButtonLabel(label: String) {
    Text(label)
}

/** Label of the refresh button shown while there is no hero item. */
@Composable
private fun idleButtonLabel(uiState: State<HomeUiState>) {
    Text(if (uiState.value.loading) "Cargando…" else "Actualizar")
}
