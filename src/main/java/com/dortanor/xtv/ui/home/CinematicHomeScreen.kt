/*
 * Renders the cinematic home screen and keeps keyboard focus, hero rotation and overlays
 * consistent with the view-model state. Catalog and resume data are projected into rows, and those
 * rows become focus lanes and root keys. Every focus change goes through moveFocus with the same
 * shared holders. Requests from restoration, back, the registered return callback, vanished items,
 * recovery and first entry all end there. The effect that applies a pending `restore` key runs
 * only when no overlay, fullscreen playback or loading blocks it, and it clears the key
 * afterwards. Overlays (context menu, detail, all-continue, sports dialog, notice bar) hand focus
 * back by setting `restore` or through helpers that receive the same MutableState objects.
 */
package com.dortanor.xtv.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.LocalHomeHeaderColorUpdate
import com.dortanor.xtv.ui.LocalTopNavFocused
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvCatalogPosterMinWidth
import com.dortanor.xtv.ui.player.LocalPlayerReturnRestoration
import com.dortanor.xtv.ui.player.PlayerRestorationFocus
import com.dortanor.xtv.ui.player.playerAnchor
import com.dortanor.xtv.ui.player.rememberPlayerOrigin
import com.dortanor.xtv.ui.settings.LocalXtvExperience
import com.dortanor.xtv.ui.sports.ArenaEventDialog
import com.dortanor.xtv.ui.theme.LocalXtvAmbient
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvIsDark
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.settings.XtvExperiencePreferences
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork
import java.util.Calendar
import java.util.UUID
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.dortanor.xtv.ui.components.xtvContextInput
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography
import java.util.Locale
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.unit.Dp
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.zIndex
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.ui.components.XtvArtwork
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvFocusBorder
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

/**
 * Must equal the key given to the hero item in the vertical list, because heroPresence finds the
 * hero among the visible items by this key.
 */
internal const val HOME_HERO_KEY = "cinematic-hero"

/**
 * Maps hero visibility to a photo alpha with a smoothstep over the band 0.10..0.90: presence 0.10
 * or less gives 0 and 0.90 or more gives 1. Presence 0.5 gives progress 0.5 and 0.25 * 2 = 0.5.
 * Presence 0.3 gives progress 0.25 and 0.0625 * 2.5 = 0.15625.
 */
fun homeHeroPhotoAlpha(presence: Float): Float {
    // Clamping both before and after the rescale keeps the result in 0..1 even for out-of-range
    // presence.
    val progress = (((presence.coerceIn(0f, 1f) - 0.10f) / 0.80f)
        .coerceIn(0f, 1f))
    // Smoothstep has zero slope at both ends, so the fade starts and finishes gently instead of at
    // a constant rate.
    return progress * progress * (3f - 2f * progress)
}

/**
 * registerReturn is handed a callback that sends focus back to the hero play key. onRequestRail is
 * only forwarded to moveFocus.
 */
@Composable
fun CinematicHomeScreen(viewModel: HomeViewModel, onNavigate: (String) -> Unit, onLiveRequest: (HomeLiveRequest) -> Unit, onRequestRail: () -> Unit, registerReturn: ((() -> Unit)?) -> Unit, onEventRequest: (HomeEventRequest) -> Unit = {}) {
    // The State object is kept alongside the delegated value because tracked and
    // CinematicHomeContent receive the State itself.
    val uiState = viewModel.state.collectAsState()
    val ui by uiState
    val activeProfile by viewModel.activeProfile.collectAsState()
    // Recomputed every 60 seconds so a time-dependent greeting changes while the screen stays
    // open. The loop is cancelled when the composable leaves.
    val localGreeting by produceState(
        initialValue = localHomeGreeting(),
    ) {
        while (true) {
            value = localHomeGreeting()
            delay(60_000)
        }
    }
    // Null when there is no profile or its name is blank. The tagline is appended only when it is
    // non-blank.
    val profileGreeting = activeProfile?.takeIf { it.name.isNotBlank() }?.let { profile ->
        val tagline = profile.tagline?.takeIf { it.isNotBlank() }?.let { " ? $it" }
        "$localGreeting, ${profile.name}${tagline ?: ""}"
    }
    val ambient = LocalXtvAmbient.current
    val context = LocalContext.current
    val playbackCoordinator = remember { PlaybackCoordinator.getInstance(context) }
    val playback by playbackCoordinator.playbackState.collectAsState()
    val focusRegistry = remember { HomeFocusRegistry() }
    val heroRequester = remember { FocusRequester() }
    // These holders are kept as MutableState objects, not only delegated vars, so helpers such as
    // moveFocus, closeMenu and closeDetail can read and write them.
    val menuState = remember { mutableStateOf<ContextTarget?>(null) }
    var menu by menuState
    val allContinueState = remember { mutableStateOf(false) }
    var allContinue by allContinueState
    val sportsDetailState = remember { mutableStateOf<SportsEventDto?>(null) }
    var sportsDetail by sportsDetailState
    val restoreState = remember { mutableStateOf<String?>(null) }
    var restore by restoreState
    // Remembers the previous mode so the effect keyed on playback.mode can detect leaving
    // fullscreen.
    var lastPlaybackMode by remember { mutableStateOf(playback.mode) }
    val reduced = HomeMotionEngine.reducedMotion()
    val preferences = LocalXtvExperience.current
    // Restoration data applies only when it belongs to the "HOME" surface. Its "home" anchor seeds
    // the vertical list position, otherwise the list starts at index 0, offset 0.
    val restoration = LocalPlayerReturnRestoration.current?.takeIf { it.surface == "HOME" }
    val anchor = restoration?.anchors?.get("home")
    val verticalState = rememberLazyListState(anchor?.index ?: 0, anchor?.offset ?: 0)
    // Fraction of the hero item inside the viewport. When the hero is not laid out, it counts as
    // fully present if the list is empty or scrolled to the first item, otherwise as absent.
    val heroPresence = remember(verticalState) {
        derivedStateOf {
            val layout = verticalState.layoutInfo
            val hero = layout.visibleItemsInfo.firstOrNull { it.key == HOME_HERO_KEY }
                ?: return@derivedStateOf if (layout.totalItemsCount == 0 || verticalState.firstVisibleItemIndex == 0) 1f else 0f
            // Example: hero offset -200, size 800, viewport 0..1080 gives min(600, 1080) -
            // max(-200, 0) = 600 visible, so presence is 600/800 = 0.75.
            val visible = min(hero.offset + hero.size, layout.viewportEndOffset) - max(hero.offset, layout.viewportStartOffset)
            (visible.coerceAtLeast(0).toFloat() / hero.size.coerceAtLeast(1)).coerceIn(0f, 1f)
        }
    }
    // photo is 0 while the hero is fully visible and 1 once it has scrolled away. detail goes from
    // 0.35 at full presence to 1 at none.
    val photo = remember { derivedStateOf { 1f - homeHeroPhotoAlpha(heroPresence.value) } }
    val detail = remember { derivedStateOf { 1f - heroPresence.value * 0.65f } }
    // The derived states are handed to the ambient for as long as this screen is composed. They
    // are reset to null on dispose so the ambient stops reading them.
    DisposableEffect(ambient) {
        ambient.homePresence = photo
        ambient.homeDetail = detail
        onDispose { ambient.homePresence = null; ambient.homeDetail = null }
    }
    val detailOriginState = remember { mutableStateOf(Rect.Zero) }
    // Rail scroll states keyed by rail id. They are exported as player anchors under "rail." plus
    // the id and passed to moveFocus.
    val rowStates = remember { mutableMapOf<String, LazyListState>() }
    val scope = rememberCoroutineScope()
    val navigationJobState = remember { mutableStateOf<Job?>(null) }
    val navigationJob by navigationJobState
    val actualFocusState = remember { mutableStateOf<String?>(null) }
    val actualFocus by actualFocusState
    // Set on any key-down. The revision counter increments on every key-down so the idle effect
    // restarts its timer.
    var userInteracted by remember { mutableStateOf(false) }
    var userInputRevision by remember { mutableIntStateOf(0) }
    val intendedFocusState = remember { mutableStateOf<String?>(null) }
    // Rebuilt when reduced motion toggles, passing 0L instead of 720L in that case. It prepares
    // each slide through prepareHomeHero and reports visible slides to the view model.
    val heroController = remember(reduced) {
        HomeHeroController(
            scope,
            { slide -> prepareHomeHero(context, slide) },
            { slide, visible -> viewModel.commitVisibleHero(slide.key, visible) },
            if (reduced) 0L else 720L,
        )
    }
    val heroPresentationState = heroController.state.collectAsState()
    val heroPresentation by heroPresentationState
    val visibleSlide = heroPresentation.current?.slide
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // True only while the lifecycle is at least RESUMED. The observer registered below keeps it
    // current.
    val foregroundState = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    var foreground by foregroundState
    val topNavFocused = LocalTopNavFocused.current
    // Periodic sports refresh while the screen is in the foreground and not covered by the fullscreen player.
    LaunchedEffect(foreground, playback.mode) {
        // The effect restarts whenever foreground or mode changes, so the loop stops in the
        // background or fullscreen. On return it waits a full 120 s before the first refresh.
        if (!foreground || playback.mode == PlaybackMode.FULLSCREEN) return@LaunchedEffect
        while (true) {
            delay(120_000L)
            viewModel.refreshSportsEvents()
        }
    }
    // Each key press cancels the running delay. After 6 s without key-down, the interaction flag
    // is cleared and hero pins are released. Revision 0 on entry skips this.
    LaunchedEffect(userInputRevision) {
        if (userInputRevision > 0) {
            delay(6_000L)
            userInteracted = false
            viewModel.releaseHeroSelectionAfterIdle()
            heroController.releasePinAfterIdle()
        }
    }
    // When the top navigation gains focus and the list is not at its very top, the list scrolls
    // back to item 0.
    LaunchedEffect(topNavFocused) { if (topNavFocused && (verticalState.firstVisibleItemIndex != 0 || verticalState.firstVisibleItemScrollOffset > 0)) verticalState.animateScrollToItem(0) }
    // The observer reads currentState rather than the event, so any lifecycle event re-evaluates
    // foreground; it also stops the hero on pause and refreshes continuity on resume.
    DisposableEffect(lifecycle, heroController) {
        val observer = homeLifecycleObserver(lifecycle, heroController, viewModel, foregroundState)
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Single-element arrays act as mutable cells that helper functions update without triggering
    // recomposition. All three start from the view model's last focused key: one for rail returns,
    // one for modal returns, one for returning from fullscreen.
    val railReturnKey = remember { arrayOf(viewModel.lastFocused) }
    val modalReturnKey = remember { arrayOf(viewModel.lastFocused) }
    val playerReturnKey = remember { arrayOf(viewModel.lastFocused) }
    // A restoration for this surface only schedules its focus key. The restore effect below
    // applies it once nothing blocks focus.
    PlayerRestorationFocus(restoration) { returnContext -> restore = returnContext.focusKey }
    // Both values are passed as lambdas so they are read when the origin calls them. The focus key
    // prefers the current actual focus and falls back to the modal return key.
    val playerOrigin = rememberPlayerOrigin(
        "HOME",
        null,
        null,
        { actualFocus ?: modalReturnKey[0] },
        {
            // The anchor map holds the vertical list under "home" plus every rail state under
            // "rail." plus its id.
            mapOf("home" to verticalState.playerAnchor()) +
                rowStates.mapKeys { "rail." + it.key }.mapValues { it.value.playerAnchor() }
        },
    )
    // Rows are recomputed whenever the presented catalog, the resumes or xceFeed change.
    val rows = remember(ui.presentedCatalog, ui.resumes, ui.xceFeed) {
        HomeFourRowsPolicy.project(ui.presentedCatalog, ui.resumes)
    }
    val largeItems = rows.continueWatching
    // The continue placeholder appears only after loading ends with no resumes, never during
    // loading.
    val emptyContinue = largeItems.isEmpty() && !ui.loading
    val selectionItems = rows.featuredMovies
    val seriesItems = rows.featuredSeries
    val discoverItems = rows.discover
    // Item keys are "laneId|itemKey". The vanished-item effect relies on this format when it
    // splits at the first '|'. An empty continue row becomes the single key "continue-start". An
    // empty series row after loading becomes "series|empty". Lanes keep the same order as the
    // rails.
    val lanes = remember(largeItems, emptyContinue, selectionItems, seriesItems, discoverItems, ui.loading) {
        buildList {
            if (largeItems.isNotEmpty()) {
                add(HomeFocusLane("continue", largeItems.map { "continue|" + it.key }))
            } else if (emptyContinue) {
                add(HomeFocusLane("continue", listOf("continue-start"), false))
            }
            if (selectionItems.isNotEmpty()) {
                add(HomeFocusLane("selection", selectionItems.map { "selection|" + it.key }))
            }
            if (seriesItems.isNotEmpty()) {
                add(HomeFocusLane("series", seriesItems.map { "series|" + it.key }, false))
            } else if (!ui.loading) {
                add(HomeFocusLane("series", listOf("series|empty"), false))
            }
            if (discoverItems.isNotEmpty()) {
                add(HomeFocusLane("discover", discoverItems.map { "discover|" + it.key }))
            }
        }
    }
    // The hero is always the first root key. Keys are remembered on booleans only, so the list is
    // rebuilt just when a section appears or disappears. The series rail stays present once
    // loading ends, even when empty.
    val rootKeys = remember(
        largeItems.isNotEmpty(),
        emptyContinue,
        selectionItems.isNotEmpty(),
        seriesItems.isNotEmpty(),
        discoverItems.isNotEmpty(),
        ui.errors.isNotEmpty(),
        ui.loading,
    ) {
        buildList {
            add(HOME_HERO_KEY)
            if (largeItems.isNotEmpty()) add("large-rail") else if (emptyContinue) add("continue-empty")
            if (selectionItems.isNotEmpty()) add("selection-rail")
            if (seriesItems.isNotEmpty() || !ui.loading) add("series-rail")
            if (discoverItems.isNotEmpty()) add("discover-rail")
            if (ui.errors.isNotEmpty()) add("module-errors")
        }
    }
    // Back is handled here only with no menu, detail, all-continue overlay, fullscreen playback or
    // top-nav focus. When disabled, the event falls through to other handlers.
    val backEnabled = menu == null && ui.detail == null && !allContinue && playback.mode != PlaybackMode.FULLSCREEN && !topNavFocused
    // Back clears the interaction flag so rotation may resume, then focuses the hero play key.
    BackHandler(backEnabled) {
        userInteracted = false
        moveFocus(railReturnKey, viewModel, onRequestRail, lanes, visibleSlide, scope, actualFocusState, navigationJobState, intendedFocusState, emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, "hero-play")
    }
    // rememberUpdatedState lets the callback registered once below always run the latest lambda,
    // with current lanes, slide and root keys.
    val returnAction by rememberUpdatedState<() -> Unit> {
        userInteracted = false
        moveFocus(railReturnKey, viewModel, onRequestRail, lanes, visibleSlide, scope, actualFocusState, navigationJobState, intendedFocusState, emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, "hero-play")
    }
    // Registered once per entry. Disposal clears the registered return (the shell must not call a
    // screen that left composition) and cancels any navigation job still running.
    DisposableEffect(Unit) {
        registerReturn { returnAction() }
        onDispose { registerReturn(null); navigationJob?.cancel() }
    }
    // On entry, the last focused key is scheduled for restoration, to be applied once loading
    // finishes.
    LaunchedEffect(Unit) { restore = viewModel.lastFocused }
    // A focused item that vanished from its lane moves focus to its neighbour.
    LaunchedEffect(lanes) {
        val key = actualFocus ?: viewModel.lastFocused
        // Only lane item keys (containing '|') are checked, and never while loading.
        if (ui.loading || !key.contains('|')) return@LaunchedEffect
        // If the whole lane disappeared, nothing is moved here.
        if (lanes.none { it.id == key.substringBefore('|') }) return@LaunchedEffect
        // The item is still in some lane, so focus stays put.
        if (lanes.any { it.itemKeys.contains(key) }) return@LaunchedEffect
        // Waiting one frame lets the new lane content compose before focus moves to the view
        // model's neighbor key.
        withFrameNanos { }
        moveFocus(railReturnKey, viewModel, onRequestRail, lanes, visibleSlide, scope, actualFocusState, navigationJobState, intendedFocusState, emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, viewModel.neighborKey)
    }
    LaunchedEffect(playback.mode) {
        // On leaving fullscreen, the key saved when playback started is scheduled for restoration.
        if (lastPlaybackMode == PlaybackMode.FULLSCREEN && playback.mode != PlaybackMode.FULLSCREEN) {
            restore = playerReturnKey[0]
        }
        lastPlaybackMode = playback.mode
    }
    // Keyed on every blocking condition, so a pending restore is applied as soon as the last
    // overlay closes or loading ends. It is cleared only after moveFocus is called.
    LaunchedEffect(restore, ui.detail, menu, allContinue, playback.mode, ui.loading) {
        val key = restore
        if (key == null || ui.loading || ui.detail != null || menu != null || allContinue || playback.mode == PlaybackMode.FULLSCREEN) {
            return@LaunchedEffect
        }
        // Waits one frame so the target item is composed before focus is requested.
        withFrameNanos { }
        moveFocus(railReturnKey, viewModel, onRequestRail, lanes, visibleSlide, scope, actualFocusState, navigationJobState, intendedFocusState, emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, key, true)
        restore = null
    }
    // Rotation eligibility combines slide count, loading, recent interaction, a pinned selection,
    // open overlays, fullscreen, recovery and the current focus key.
    val heroCanRotate = homeHeroCanRotate(
        ui.heroSlides.size,
        ui.loading,
        userInteracted,
        ui.selectedSlideKey != null,
        menu != null || ui.detail != null || allContinue,
        playback.mode == PlaybackMode.FULLSCREEN,
        ui.recovery != null,
        actualFocus,
    )
    SideEffect {
        // Runs after every successful composition. Rotation is additionally blocked while in the
        // background or while the top navigation holds focus.
        heroController.update(ui.heroSlides, heroCanRotate && preferences.heroAutoRotate && !topNavFocused, ui.selectedSlideKey, foreground)
    }
    // When a recovery item appears and the hero's action is a retry, focus moves to the hero play
    // button, unless fullscreen or an overlay is active.
    LaunchedEffect(ui.recovery?.item?.key, playback.mode) {
        if (ui.recovery != null &&
            ui.activeHeroSlide?.actionType == HeroActionType.RETRY_RECOVERY &&
            playback.mode != PlaybackMode.FULLSCREEN &&
            menu == null &&
            ui.detail == null &&
            !allContinue
        ) {
            moveFocus(railReturnKey, viewModel, onRequestRail, lanes, visibleSlide, scope, actualFocusState, navigationJobState, intendedFocusState, emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, "hero-play")
        }
    }
    // Entry focus: after one frame, if nothing is focused and no overlay or top navigation holds
    // focus, the key from homeEntryFocus is focused. Re-runs when loading, lanes or the visible
    // slide change.
    LaunchedEffect(ui.loading, lanes, visibleSlide?.key) {
        withFrameNanos { }
        if (!ui.loading && actualFocus == null && !topNavFocused && ui.detail == null && menu == null && !allContinue) {
            moveFocus(railReturnKey, viewModel, onRequestRail, lanes, visibleSlide, scope, actualFocusState, navigationJobState, intendedFocusState, emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, homeEntryFocus(viewModel.lastFocused, lanes), true)
        }
    }
    // The preview handler observes only key-down events and returns false, so every key still
    // reaches the focused child.
    BoxWithConstraints(
        Modifier.fillMaxSize().onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                userInteracted = true
                userInputRevision++
            }
            false
        },
    ) {
        val visibleItem = visibleSlide?.item
        val updateHeaderColor = LocalHomeHeaderColorUpdate.current
        // Header color blends the background toward the hero color, 42% in dark theme and 4% in
        // light, with a fixed fallback when no color is available.
        val headerColor = lerp(
            XtvBackground,
            Color(heroPresentation.current?.color ?: -15722464),
            if (XtvIsDark) 0.42f else 0.04f,
        )
        SideEffect { updateHeaderColor(headerColor) }
        // The ambient artwork follows the hero, updated once per slide key; the ambient derives
        // its color from that artwork.
        LaunchedEffect(visibleSlide?.key) {
            ambient.showArtwork(visibleItem?.media?.let { preferredAmbientArtwork(it.backdrop, it.poster) })
        }
        // A fresh Animatable per revision starts at 0 when a previous slide exists and motion is
        // not reduced, so the new slide fades in. Otherwise it starts fully shown.
        val heroFade = remember(heroPresentation.revision) {
            Animatable(if (heroPresentation.previous != null && !reduced) 0f else 1f)
        }
        LaunchedEffect(heroPresentation.revision) {
            if (reduced) heroFade.snapTo(1f) else heroFade.animateTo(1f)
        }
        // The hero takes 58% of the available height.
        val heroHeight = maxHeight * 0.58f
        val gap = 12.dp
        val contentWidth = maxWidth - 64.dp
        // Columns are how many minimum-width posters plus gaps fit in the content width, clamped
        // to 3..8.
        val columns = ((contentWidth + gap) / (XtvCatalogPosterMinWidth + gap)).toInt().coerceIn(3, 8)
        // Example: contentWidth 896.dp with 6 columns gives (896 - 12 - 60) / 6 ≈ 137.3.dp per
        // poster.
        val posterWidth = (contentWidth - 12.dp - gap * (columns - 1)) / columns
        // At maxWidth 960.dp, a large card is 864 / 3.5 ≈ 246.9.dp and a compact card 864 / 6.2 ≈
        // 139.4.dp, both inside their clamps.
        val largeCardWidth = ((maxWidth - 96.dp) / 3.5f).coerceIn(220.dp, 280.dp)
        val compactCardWidth = ((maxWidth - 96.dp) / 6.2f).coerceIn(126.dp, 158.dp)
        HomeViewport(136.dp) {
            // Receives the state holders themselves so the content can set focus, the menu, the
            // detail origin, sports detail and the all-continue flag.
            CinematicHomeScreenContent(
                verticalState = verticalState, heroHeight = heroHeight, heroPresentation = heroPresentationState,
                heroAlpha = heroFade, profileGreeting = profileGreeting, hero = visibleItem,
                currentSlide = visibleSlide, viewModel = viewModel, playerOrigin = playerOrigin,
                railReturnKey = railReturnKey, onLiveRequest = onLiveRequest, onEventRequest = onEventRequest,
                modalReturnKey = modalReturnKey, focusRegistry = focusRegistry, playerReturnKey = playerReturnKey,
                ui = uiState, largeItems = largeItems, selectionItems = selectionItems,
                seriesItems = seriesItems, discoverItems = discoverItems, ambient = ambient, lanes = lanes,
                onNavigate = onNavigate, emptyContinue = emptyContinue, resumeWidth = largeCardWidth,
                reduced = reduced, rowStates = rowStates, posterWidth = posterWidth,
                scope = this@BoxWithConstraints, heroPresence = heroPresence, actualFocus = actualFocusState,
                sportsDetail = sportsDetailState, detailOrigin = detailOriginState, heroRequester = heroRequester,
                menu = menuState, allContinue = allContinueState, visibleSlide = visibleSlide,
            )
        }
        sportsDetail?.let { event ->
            val channel = ui.sportsChannels.firstOrNull { it.id == event.liveChannelId }
            ArenaEventDialog(
                event,
                channel,
                { sportsDetail = null; restore = "hero-play" },
                { sportsDetail = null; onNavigate("sports") },
                "Abrir Sports Arena",
            )
        }
        // Favorite status compares each favorite's homeKey with the favoriteKey of the menu item.
        // Most actions close the menu first. Favorite and hide send their intent before closing.
        menu?.let { target ->
            val favorite = ui.favorites.any { it.homeKey() == target.item.favoriteKey() }
            val recovering = ui.recovery?.item?.key == target.item.key
            HomeContextMenu(
                target.item,
                target.bounds,
                target.releasePending,
                favorite,
                recovering,
                { closeMenu(menuState, restoreState) },
                {
                    closeMenu(menuState, restoreState)
                    play(playerOrigin, playerReturnKey, modalReturnKey, viewModel, actualFocusState, railReturnKey, onLiveRequest, target.item)
                },
                {
                    closeMenu(menuState, restoreState)
                    showInfo(modalReturnKey, viewModel, focusRegistry, actualFocusState, detailOriginState, target.item)
                },
                {
                    closeMenu(menuState, restoreState)
                    liveRequest(playerOrigin, viewModel, railReturnKey, onLiveRequest, actualFocusState, target.item, false)
                },
                {
                    viewModel.onIntent(HomeUiIntent.ToggleFavorite(target.item))
                    closeMenu(menuState, restoreState)
                },
                {
                    viewModel.onIntent(HomeUiIntent.HideResume(target.item))
                    closeMenu(menuState, restoreState)
                },
                {
                    viewModel.onIntent(HomeUiIntent.HideResume(target.item, true))
                    closeMenu(menuState, restoreState)
                },
                {
                    closeMenu(menuState, restoreState)
                    viewModel.onIntent(HomeUiIntent.RetryRecovery)
                },
                {
                    closeMenu(menuState, restoreState)
                    viewModel.onIntent(HomeUiIntent.DiscardRecovery)
                },
            )
        }
        // The detail overlay opens from the origin rectangle that showInfo wrote, and closeDetail
        // returns focus using the modal return key.
        if (ui.detail != null) {
            HomeCinematicDetail(
                ui,
                viewModel,
                detailOriginState.value,
                reduced,
                { closeDetail(modalReturnKey, viewModel, restoreState) },
                { item -> play(playerOrigin, playerReturnKey, modalReturnKey, viewModel, actualFocusState, railReturnKey, onLiveRequest, item) },
                playerOrigin,
            )
        }
        // Closing the overlay schedules focus on "continue-all". Play and info close it before
        // acting.
        if (allContinue) {
            HomeAllContinue(
                ui.resumes,
                { allContinue = false; restore = "continue-all" },
                { item ->
                    allContinue = false
                    play(playerOrigin, playerReturnKey, modalReturnKey, viewModel, actualFocusState, railReturnKey, onLiveRequest, item)
                },
                { item ->
                    allContinue = false
                    showInfo(modalReturnKey, viewModel, focusRegistry, actualFocusState, detailOriginState, item)
                },
            )
        }
        // The notice bar is hidden while a menu or detail is open. Its buttons register through
        // tracked under their own keys.
        if (ui.notice != null && menu == null && ui.detail == null) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(10.dp)
                    .background(XtvSurface, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The elvis fallback is needed because ui is a delegated property, which Kotlin
                // cannot smart-cast after the null check.
                Text(ui.notice ?: "", color = XtvPrimary, fontSize = 12.sp)
                // Undo is offered only when the view model reports canUndo.
                if (ui.canUndo) {
                    XtvButton(
                        { viewModel.onIntent(HomeUiIntent.UndoLast) },
                        tracked(heroRequester, focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes, actualFocusState, "notice-undo"),
                    ) { Text("Deshacer") }
                }
                XtvButton(
                    { viewModel.onIntent(HomeUiIntent.ClearNotice) },
                    tracked(heroRequester, focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes, actualFocusState, "notice-close"),
                ) { Text("Cerrar") }
            }
        }
    }
}

/*
 * Helpers for the cinematic home screen that move D-pad focus between the hero, the content lanes,
 * overlays and the side rail, and react to lifecycle and exit events. Every focus change goes
 * through moveFocus, which cancels the previous focus coroutine held in focusJob, publishes the
 * pending key in intendedFocus, and then scrolls and requests focus over several frames. The
 * one-element railReturnKey array is shared by the rail entry and exit paths, so leaving the rail
 * returns to the key stored on entry.
 */
/**
 * Builds an observer that recomputes isResumed on every event, stops the hero on pause and asks
 * the model to refresh continuity on resume.
 */
private fun homeLifecycleObserver(
    lifecycle: Lifecycle,
    heroController: HomeHeroController,
    model: HomeViewModel,
    isResumed: MutableState<Boolean>,
): LifecycleEventObserver = LifecycleEventObserver { _, event ->
    isResumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    if (event == Lifecycle.Event.ON_PAUSE) {
        heroController.stop()
    }
    if (event == Lifecycle.Event.ON_RESUME) {
        model.refreshContinuityOnResume()
    }
}

/**
 * Prefers the currently focused key and otherwise falls back to the key stored when the rail was
 * entered.
 */
private fun railReturnTarget(railReturnKey: Array<String>, focusedKey: MutableState<String?>): String =
    focusedKey.value ?: railReturnKey[0]

// Resolves the target to a focusable key, scrolls its section and row into view, then requests focus.
internal fun moveFocus(
    railReturnKey: Array<String>,
    model: HomeViewModel,
    focusRail: () -> Unit,
    lanes: List<HomeFocusLane>,
    activeSlide: HeroSlide?,
    scope: CoroutineScope,
    focusedKey: MutableState<String?>,
    focusJob: MutableState<Job?>,
    intendedFocus: MutableState<String?>,
    emptyContinue: Boolean,
    rootKeys: List<String>,
    verticalState: LazyListState,
    rowStates: Map<String, LazyListState>,
    focusRegistry: HomeFocusRegistry,
    target: String,
    force: Boolean = false,
) {
    // Repeated targets are ignored unless forced, except "rail", which always runs so the return
    // key is refreshed; e.g. focusedKey "hero-play" with target "hero-play" returns here.
    if (!force && target == focusedKey.value && target != "rail") return
    focusJob.value?.cancel()
    if (target == "rail") {
        // Remembers where to come back to; if nothing is focused, the model's last focused key is
        // used.
        railReturnKey[0] = focusedKey.value ?: model.lastFocused
        intendedFocus.value = null
        focusRail()
        return
    }
    val focusableKeys = lanes.flatMap { lane ->
        lane.itemKeys + if (lane.hasAll) listOf("${lane.id}-all") else emptyList()
    }
    var resolved = target
    // Retry and notice keys are taken as they are; other targets go through homeEntryFocus, whose
    // flag is true whenever the active slide is not a series, including when there is no slide.
    if (target != "module-retry" && !target.startsWith("notice-")) {
        resolved = homeEntryFocus(target, lanes, activeSlide?.item?.media?.kind != "series")
    }
    // A key containing '|' that no lane holds, such as a removed item, falls back to the model's
    // neighbor key if still focusable, else the first lane's first item, else "hero-play".
    val key = if (resolved.contains('|') && resolved !in focusableKeys) {
        model.neighborKey.takeIf { it in focusableKeys }
            ?: lanes.firstOrNull()?.itemKeys?.firstOrNull()
            ?: "hero-play"
    } else {
        resolved
    }
    intendedFocus.value = key
    focusJob.value = scope.launch {
        // Matches either an item key or a lane's "-all" key, so "continue-all" maps to the lane
        // with id "continue".
        val lane = lanes.firstOrNull { key in it.itemKeys || key == "${it.id}-all" }
        val section = when (lane?.id) {
            "favorites" -> "favorites-rail"
            "selection" -> "selection-rail"
            "events" -> "events-rail"
            "recent" -> "recent-rail"
            "series" -> "series-rail"
            "continue" -> if (emptyContinue) "continue-empty" else "large-rail"
            "live" -> "live-rail"
            "discover" -> "discover-rail"
            else -> when {
                key == "module-retry" -> "module-errors"
                key.startsWith("notice-") -> "notice-overlay"
                else -> "cinematic-hero"
            }
        }
        val sectionIndex = rootKeys.indexOf(section)
        // Hero keys first bring the page back to the top whenever it is scrolled at all.
        if (key.startsWith("hero-") &&
            (verticalState.firstVisibleItemIndex != 0 || verticalState.firstVisibleItemScrollOffset > 0)
        ) {
            verticalState.animateScrollToItem(0)
        }
        val visibleSections = verticalState.layoutInfo.visibleItemsInfo.map { it.key.toString() }.toSet()
        // A section missing from rootKeys gives -1 and is never scrolled to; otherwise the jump
        // happens only when the viewport policy says it must be composed.
        if (sectionIndex >= 0 && HomeViewportPolicy.needsSectionComposition(section, visibleSections)) {
            verticalState.scrollToItem(sectionIndex)
        }
        // Waits one frame so the row list reflects the vertical scroll before its visible items
        // are checked.
        withFrameNanos { }
        // Only item keys scroll their row; "-all" keys keep the row position.
        if (lane != null && key in lane.itemKeys) {
            val rowState = rowStates[lane.id]
            val itemIndex = lane.itemKeys.indexOf(key)
            if (rowState != null && rowState.layoutInfo.visibleItemsInfo.none { it.key == key }) {
                rowState.scrollToItem(itemIndex)
            }
        }
        withFrameNanos { }
        var focused = focusRegistry.request(key)
        if (!focused) {
            // Give layout one more frame before retrying.
            withFrameNanos { }
            focused = focusRegistry.request(key)
        }
        // After two failed requests, focus goes to the lane's first item or to "hero-play", unless
        // that is the key that already failed.
        if (!focused) {
            val fallback = lane?.itemKeys?.firstOrNull() ?: "hero-play"
            if (fallback != key) {
                focusRegistry.request(fallback)
            }
        }
        // A job cancelled by a newer move never reaches this line, so it cannot clear the key the
        // newer move published.
        intendedFocus.value = null
    }
}

private fun onRailRequested(
    heroController: HomeHeroController,
    userNavigated: MutableState<Boolean>,
    railReturnKey: Array<String>,
    model: HomeViewModel,
    focusRail: () -> Unit,
    lanes: List<HomeFocusLane>,
    activeSlide: HeroSlide?,
    scope: CoroutineScope,
    focusedKey: MutableState<String?>,
    focusJob: MutableState<Job?>,
    intendedFocus: MutableState<String?>,
    emptyContinue: Boolean,
    rootKeys: List<String>,
    verticalState: LazyListState,
    rowStates: Map<String, LazyListState>,
    focusRegistry: HomeFocusRegistry,
) {
    // Counts as user interaction with the hero before focus moves to the rail.
    heroController.interact()
    userNavigated.value = true
    moveFocus(
        railReturnKey, model, focusRail, lanes, activeSlide, scope, focusedKey, focusJob, intendedFocus,
        emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, "rail",
    )
}

private fun onRailExit(
    heroController: HomeHeroController,
    model: HomeViewModel,
    railReturnKey: Array<String>,
    lanes: List<HomeFocusLane>,
    activeSlide: HeroSlide?,
    userNavigated: MutableState<Boolean>,
    focusRail: () -> Unit,
    scope: CoroutineScope,
    focusedKey: MutableState<String?>,
    focusJob: MutableState<Job?>,
    intendedFocus: MutableState<String?>,
    emptyContinue: Boolean,
    rootKeys: List<String>,
    verticalState: LazyListState,
    rowStates: Map<String, LazyListState>,
    focusRegistry: HomeFocusRegistry,
) {
    heroController.interact()
    userNavigated.value = true
    // A live return key from the model takes precedence over the key stored when the rail was
    // entered.
    val returnKey = model.liveReturnFocusKey ?: railReturnKey[0]
    // Forced so the move runs even when focusedKey already equals the target.
    moveFocus(
        railReturnKey, model, focusRail, lanes, activeSlide, scope, focusedKey, focusJob, intendedFocus,
        emptyContinue, rootKeys, verticalState, rowStates, focusRegistry,
        homeEntryFocus(returnKey, lanes, activeSlide?.item?.media?.kind != "series"),
        true,
    )
}

private fun DisposableEffectScope.registerExitHandler(
    register: (() -> Unit) -> Unit,
    latestExit: State<() -> Unit>,
    originState: MutableState<String?>,
): DisposableEffectResult {
    // The lambda reads latestExit at call time, so the newest handler runs without registering
    // again.
    register { latestExit.value() }
    return onDispose {
        // Disposal swaps in a no-op and clears the origin so no stale exit handler remains.
        register { }
        originState.value = null
    }
}

internal fun openMenu(
    focusRegistry: HomeFocusRegistry,
    contextTarget: MutableState<ContextTarget?>,
    item: HomeItem,
    key: String,
    longPress: Boolean,
) {
    // A key with no recorded bounds anchors the menu at Rect.Zero.
    contextTarget.value = ContextTarget(item, key, focusRegistry.boundsOf(key) ?: Rect.Zero, longPress)
}

/*
 * Single-slot Array<String> extensions and a MutableState extension keep a remembered focus key,
 * so closing a menu, an info view or a live handoff can put focus back where it was. Focus keys
 * are either "lane|itemKey" or start with "hero-". recordFocus splits off the lane before '|' to
 * store the key, save a lane cursor, update ambient artwork and choose a neighbor key. tracked
 * registers each key's FocusRequester and bounds with HomeFocusRegistry and sends focus gains to
 * recordFocus.
 */
// Home screen helpers: menu and info handling, playback requests, focus tracking
// for the home lanes and a local greeting.
internal fun closeMenu(menu: MutableState<ContextTarget?>, focusKey: MutableState<String?>) {
    // Reads the target's key before clearing the target; swapping these two steps would always
    // restore null.
    focusKey.value = menu.value?.key; menu.value = null
}

internal fun showInfo(
    modalReturnKey: Array<String>,
    model: HomeViewModel,
    registry: HomeFocusRegistry,
    focusKey: MutableState<String?>,
    focusBounds: MutableState<Rect>,
    item: HomeItem,
    preferEpisodes: Boolean = false
) {
    // Slot 0 keeps the key that closeDetail restores. The current focus key wins, otherwise the
    // view model's last focused key. Bounds fall back to Rect.Zero when the registry has none.
    modalReturnKey[0] = focusKey.value ?: model.lastFocused
    focusBounds.value = registry.boundsOf(modalReturnKey[0]) ?: Rect.Zero
    model.onIntent(HomeUiIntent.OpenInfo(item, preferEpisodes))
}

internal fun closeDetail(modalReturnKey: Array<String>, model: HomeViewModel, focusKey: MutableState<String?>) {
    // Restores whatever showInfo last stored in slot 0, then closes the info view.
    focusKey.value = modalReturnKey[0]; model.onIntent(HomeUiIntent.CloseInfo)
}

internal fun liveRequest(
    surface: PlayerOrigin,
    model: HomeViewModel,
    railReturnKey: Array<String>,
    onLive: (HomeLiveRequest) -> Unit,
    focusKey: MutableState<String?>,
    item: HomeItem,
    forceInline: Boolean
) {
    // The lane id is the text before '|': "live|abc" gives "live", and a key with no '|', such as
    // "hero-play", gives "hero". A fresh UUID makes repeated requests for the same media distinct.
    surface.capture(contentId = item.media.id)
    val key = focusKey.value ?: model.lastFocused
    // Saving the key on the view model lets recordFocus spot the return to it and clear it.
    railReturnKey[0] = key; model.liveReturnFocusKey = key
    onLive(
        HomeLiveRequest(
            channelId = item.media.id,
            actionIntent = if (forceInline) HomeLiveIntent.PLAY_LIVE else HomeLiveIntent.OPEN_LIVE,
            sourceLaneId = key.substringBefore('|', "hero"),
            sourceItemKey = item.key,
            requestId = UUID.randomUUID().toString()
        )
    )
}

internal fun play(
    surface: PlayerOrigin,
    playerReturnKey: Array<String>,
    fallbackKey: Array<String>,
    model: HomeViewModel,
    focusKey: MutableState<String?>,
    liveReturnKey: Array<String>,
    onLive: (HomeLiveRequest) -> Unit,
    item: HomeItem
) {
    // The episode id is passed only for kind "episode" and is null otherwise.
    surface.capture(
        contentId = item.media.id,
        seriesId = item.seriesId,
        episodeId = item.media.id.takeIf { item.media.kind == "episode" }
    )
    // Live items close any info view and hand off through liveRequest with PLAY_LIVE. Other kinds
    // dispatch Play. With no current focus, the key comes from fallbackKey's slot.
    playerReturnKey[0] = focusKey.value ?: fallbackKey[0]; if (item.media.kind == "live") {
        model.onIntent(HomeUiIntent.CloseInfo)
        liveRequest(surface, model, liveReturnKey, onLive, focusKey, item, true) } else
        model.onIntent(HomeUiIntent.Play(item))
}

private fun updateHeroController(
    heroController: HomeHeroController,
    screenEntered: Boolean,
    cinematicHovering: Boolean,
    contextMenuOpen: Boolean,
    preferences: XtvExperiencePreferences,
    uiStateState: State<HomeUiState>,
    heroAutoPausedState: MutableState<Boolean>,
) {
    // Auto-advance needs all four conditions and no manual pause.
    heroController.update(
        items = uiStateState.value.heroSlides,
        passiveAllowed = screenEntered && !cinematicHovering && !contextMenuOpen && preferences.heroAutoRotate &&
            !heroAutoPausedState.value,
        selectedKey = uiStateState.value.selectedSlideKey,
    )
}

internal fun recordFocus(
    model: HomeViewModel, largeRowItems: List<HomeItem>,
    largePosterItems: List<HomeItem>, posterItems: List<HomeItem>,
    discoverItems: List<HomeItem>, highlightedSlide: HeroSlide?,
    laneStates: List<HomeFocusLane>, focusKeyState: MutableState<String?>,
    uiStateState: State<HomeUiState>, xtvAmbient: XtvAmbientController, key: String
) {
    focusKeyState.value = key
    model.lastFocused = key
    // Focus landing on the saved live-return key ends that return, so the pending key is cleared.
    val returning = model.liveReturnFocusKey == key
    if (returning) model.liveReturnFocusKey = null
    // Only lane keys get a saved cursor; hero keys have no '|' and are skipped.
    if (key.contains('|')) model.saveLaneCursor(key.substringBefore('|'), key)
    when (key.substringBefore('|')) {
        "events" -> {
            // Neighbor is the next event, else the previous one, else "hero-play". With events [a,
            // b] and key "events|b": index 1, slot 2 is missing, so the result is "events|a".
            // Returning early leaves the ambient artwork unchanged for events.
            val index = uiStateState.value.events
                .indexOfFirst { "events|${it.eventId}" == key }
            model.neighborKey =
                uiStateState.value.events.getOrNull(index + 1)
                    ?.let { "events|${it.eventId}" }
                    ?: uiStateState.value.events.getOrNull(index - 1)
                        ?.let { "events|${it.eventId}" }
                    ?: "hero-play"
            return
        }
    }

    // Hero keys match no lane list and fall back to the highlighted slide's item.
    val item = when (key.substringBefore('|')) {
        "continue" -> largeRowItems
        "selection" -> largePosterItems
        "series" -> posterItems
        "discover" -> discoverItems
        "recent" -> uiStateState.value.recent
        "favorites" -> uiStateState.value.favorites.map(::HomeItem)
        "live" -> uiStateState.value.presentedLive
        else -> emptyList()
    }.find { "${key.substringBefore('|')}|${it.key}" == key }
        ?: if (key.startsWith("hero-")) highlightedSlide?.item else null
    item?.media?.let { xtvAmbient.showArtwork(preferredAmbientArtwork(it.backdrop, it.poster)) }
    val lanePrefix = key.substringBefore('|') + '|'
    val laneItems = when (key.substringBefore('|')) {
        "continue" -> largeRowItems
        "selection" -> largePosterItems
        "series" -> posterItems
        "discover" -> discoverItems
        "recent" -> uiStateState.value.recent
        "favorites" -> uiStateState.value.favorites.map(::HomeItem)
        "live" -> uiStateState.value.presentedLive
        else -> emptyList()
    }
    // Neighbor is the next item, else the previous item, else the lane before this one in
    // laneStates, using its saved cursor or its first key. For a lone "series|x" at lane index 0,
    // all three miss and the result is "hero-play", as it is for unknown keys.
    val next = laneItems.indexOfFirst { lanePrefix + it.key == key }
    val neighbor = laneItems.getOrNull(next + 1)?.let { lanePrefix + it.key }
        ?: laneItems.getOrNull(next - 1)?.let { lanePrefix + it.key }
        ?: laneStates.getOrNull(laneStates.indexOfFirst { it.id == key.substringBefore('|') } - 1)
            ?.let { model.laneCursor(it.id) ?: it.itemKeys.first() }
    model.neighborKey = neighbor ?: "hero-play"
}

internal fun tracked(
    heroRequester: FocusRequester, focusRegistry: HomeFocusRegistry,
    viewModel: HomeViewModel, uiState: State<HomeUiState>,
    largeItems: List<HomeItem>, selectionItems: List<HomeItem>,
    seriesItems: List<HomeItem>, discoverItems: List<HomeItem>,
    visibleSlide: HeroSlide?, ambient: XtvAmbientController,
    lanes: List<HomeFocusLane>, currentFocusState: MutableState<String?>, key: String
): Modifier = Modifier.composed {
    // "hero-play" shares the hero's requester so other code can focus the hero button. Other keys
    // keep one requester per key across recompositions.
    val requester = if (key == "hero-play") heroRequester else remember(key) { FocusRequester() }
    // Re-runs when the key or requester changes, detaching the old pair before the new one
    // attaches.
    DisposableEffect(key, requester) {
        focusRegistry.attach(key, requester)
        onDispose { focusRegistry.detach(key, requester) }
    }
    // On focus loss, the state is cleared only if it still holds this key, so a newer key already
    // recorded is kept. Root bounds refresh on every layout and feed showInfo.
    Modifier.focusRequester(requester)
        .onFocusChanged { state ->
            if (state.hasFocus) recordFocus(
                viewModel,
                largeItems,
                selectionItems,
                seriesItems,
                discoverItems,
                visibleSlide,
                lanes,
                currentFocusState,
                uiState,
                ambient,
                key
            )
            else if (currentFocusState.value == key) currentFocusState.value = null
        }
        .onGloballyPositioned { focusRegistry.updateBounds(key, it.boundsInRoot()) }
}

/**
 * Uses the default-zone hour: 0–11 gives the morning greeting, 12–18 the afternoon one (18:59
 * still counts), and 19–23 the evening one.
 */
private fun localHomeGreeting(): String =
    when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 0..11 -> "Buenos días"
        in 12..18 -> "Buenas tardes"
        else -> "Buenas noches"
    }

/*
 * Renders the text side of a home hero banner from one hero frame. It stacks, in order, an
 * optional freshness label, the slide kicker, the title, a sports event start time, a metadata
 * line and a short description. Compact mode tightens the spacing and shrinks the type and
 * description lines.
 */
/**
 * Rows whose source value is missing or blank are left out entirely, so the column only spaces the
 * rows that are actually shown.
 */
@Composable
internal fun HomeHeroEditorial(
    frame: HomeHeroFrame,
    compact: Boolean,
    modifier: Modifier,
    freshnessLabel: String? = null
) {
    val media = frame.slide.item.media
    // The title is resolved with a flag set only for RETRY_RECOVERY slides, so those slides may
    // show different title text than the raw media title.
    val title = homeHeroDisplayTitle(
        media.title,
        frame.slide.actionType == HeroActionType.RETRY_RECOVERY
    )
    // Titles longer than 36 characters get smaller type; a 40-character title in non-compact mode
    // uses 34sp on 38sp lines instead of 41sp on 45sp.
    val longTitle = title.length > 36
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp)
    ) {
        // A null or blank label adds no row.
        freshnessLabel?.takeIf { it.isNotBlank() }?.let { label ->
            Text(
                text = label,
                color = XtvTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
        Text(
            text = frame.slide.kicker,
            color = XtvPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Text(
            text = title,
            color = XtvTextPrimary,
            fontSize = (if (compact) (if (longTitle) 29 else 35) else (if (longTitle) 34 else 41)).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = XtvTypography.displaySmall,
            lineHeight = (if (compact) (if (longTitle) 33 else 39) else (if (longTitle) 38 else 45)).sp
        )
        // This row appears only when the slide carries a sports event.
        frame.slide.sportsEvent?.let { event ->
            Text(
                text = homeEventTimeLabel(event.startTime),
                color = XtvTextSecondary,
                fontSize = 13.sp,
                maxLines = 1
            )
        }
        // Year, runtime, up to two readable genres and rating on one line.
        val metadata = listOfNotNull(
            homeYearMetadata(media.title, media.year),
            media.minutes.takeIf { it > 0 }?.let { "${it} min" },
            media.genres
                .filter { readableHomeMetadata(it).isNotBlank() }
                .take(2)
                .joinToString(" · ")
                .ifBlank { null },
            media.rating.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                "★ ${String.format(Locale.ROOT, "%.1f", it)}"
            }
        ).joinToString(" · ")
        // Each piece is null when missing: minutes of zero or less, no readable genre, or a rating
        // that is not numeric or not above zero. A rating of "8" shows as "★ 8.0", and the row is
        // skipped when every piece is null.
        if (metadata.isNotBlank()) {
            Text(
                text = metadata,
                color = XtvTextSecondary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Falls back to the tagline when the overview is blank.
        val description = readableHomeMetadata(media.overview.ifBlank { media.tagline })
        // The chosen text is cleaned by readableHomeMetadata, and compact mode shows a single
        // line.
        if (description.isNotBlank()) {
            Text(
                text = description,
                color = XtvTextSecondary,
                fontSize = if (compact) 12.sp else 14.sp,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = if (compact) 17.sp else 20.sp
            )
        }
    }
}

/**
 * Returns the modifier built by xtvContextInput from the same arguments unchanged.
 */
@Composable
internal fun homeInput(
    modifier: Modifier,
    onPress: () -> Unit,
    onFocused: (Boolean) -> Unit
): Modifier {
    return modifier.xtvContextInput(onPress, onFocused)
}

/*
 * Renders one home-screen rail: a header with a title and an optional button, then a horizontally
 * scrolling row of items. Its starting scroll position comes from the "rail.<lane>" anchor in the
 * player return restoration, and the live list state is passed back to the caller after each
 * composition so it can be recorded.
 */
// One titled horizontal row of home items with an optional "see all" button.
// The scroll position is restored from the player return context when present.
@Composable
internal fun HomeRail(
    title: String,
    lane: String,
    items: List<HomeItem>,
    width: Dp,
    height: Dp,
    reduced: Boolean,
    onTracked: (String) -> Modifier,
    onVisible: (String) -> Unit,
    onLaneScrolled: (String, androidx.compose.foundation.lazy.LazyListState) -> Unit,
    onMenu: (HomeItem, String, Boolean) -> Unit,
    onSelect: (HomeItem) -> Unit,
    onSeeAll: (() -> Unit)?,
) {
    // An empty list draws nothing: no header, no button, and no list state is created or reported
    // for this lane.
    if (items.isEmpty()) return
    val restoration = LocalPlayerReturnRestoration.current
    val restoredAnchor = restoration?.anchors?.get("rail.$lane")
    // These initial values are read only when the state is first created. An anchor that appears
    // later does not move a rail that already exists. With no anchor, the row starts at item 0
    // with offset 0.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredAnchor?.index ?: 0,
        initialFirstVisibleItemScrollOffset = restoredAnchor?.offset ?: 0,
    )
    // Reports the rail's list state after every successful composition.
    val latestScrollCallback = remember(onLaneScrolled, lane, listState) { { onLaneScrolled(lane, listState) } }
    // Remembering the lambda keyed on the callback, lane and state keeps the same instance until
    // one of them changes.
    SideEffect(latestScrollCallback)
    Column(Modifier.padding(top = 12.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = XtvTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                style = XtvTypography.titleLarge,
            )
            onSeeAll?.let {
                // The focus-tracking id is the lane plus "-all", so lane "movies" gives
                // "movies-all". The button's content lambda is empty.
                XtvButton(it, onTracked("$lane-all").heightIn(min = 36.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 1.dp)) {}
            }
        }
        HomeRowViewport {
            LazyRow(
                modifier = Modifier.focusGroup(),
                state = listState,
                contentPadding = PaddingValues(start = 32.dp, top = 10.dp, end = 32.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keys are "lane|itemKey", for example "continue|42". Two items with the same key
                // in one lane would clash inside the LazyRow. Items in the "continue" lane, items
                // with progress, and items whose kind is neither movie nor series get the "photo"
                // content type. All others get "poster".
                itemsIndexed(
                    items = items,
                    key = { _, item -> "$lane|${item.key}" },
                    contentType = { _, item ->
                        if (lane == "continue" || item.progress != null || (item.media.kind != "movie" && item.media.kind != "series")) "photo" else "poster"
                    },
                ) { index, _ ->
                    HomeRailItemContent(items, lane, width, onSelect, onTracked, onMenu, height, reduced)(this, index)
                }
            }
        }
    }
}

/*
 * Renders one home-lane item as a TV Card whose fixed height is the artwork height plus a footer
 * height chosen from the item's content. Focus is tracked locally and, with the parent's focused
 * flag, drives the scale from HomeMotionEngine, the draw order and the shadow. Center and Enter
 * presses run through a HomeSelectGesture kept per item, whose result decides between select and
 * menu, while the Menu key calls menu straight away. Inside, the artwork box carries an optional
 * live badge and progress bar, and the footer below holds the title and at most one status line.
 */
// Photo card used in the home lanes: its focus, scale, key handling and artwork,
// caption and progress layout.
@Composable
fun HomePhotoCard(
    item: HomeItem,
    lane: String,
    width: Dp,
    height: Dp,
    focused: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    select: () -> Unit,
    menu: (Boolean) -> Unit
) {
    // True while this card or any child holds focus; the zIndex, shadow and local scale input all
    // read it.
    val localFocus = remember { mutableStateOf(false) }
    // Scale is computed from both local focus and the focused flag passed in, so the card can
    // still be scaled when only the parent marks it as focused.
    val focusScale by HomeMotionEngine.cardScale(localFocus.value, focused)
    // Keyed on item.key, so when the card is reused for another item it starts with fresh press
    // state.
    val gesture = remember(item.key) { HomeSelectGesture() }
    // Items in the continue lane, or with any progress, ask for a format with playback in mind,
    // whatever their lane.
    val format = homeArtworkFormat(item.media.kind, lane == "continue" || item.progress != null)
    // Example: at width 200.dp a Poster gets 250.dp of image; Logo and Landscape divide the width
    // by the format's ratio.
    val imageHeight = if (format == XtvArtworkFormat.Poster) width * 1.25f else width / format.ratio
    // Order matters: progress wins over the live and poster cases, so a poster with progress gets
    // 64.dp. A 200.dp-wide Poster without progress is 250 + 66 = 316.dp tall.
    val footerHeight = when {
        item.progress != null -> 64.dp
        item.media.kind == "live" && !item.currentProgram.isNullOrBlank() -> 66.dp
        format == XtvArtworkFormat.Poster -> 66.dp
        else -> 64.dp
    }
    // Each format prefers its matching image and falls back to the other one when it is blank.
    val image = when (format) {
        XtvArtworkFormat.Logo, XtvArtworkFormat.Poster -> item.media.poster.ifBlank { item.media.backdrop }
        XtvArtworkFormat.Landscape -> item.media.backdrop.ifBlank { item.media.poster }
    }
    // Card's own focus and press scaling is set to 1f below, so the graphicsLayer scale is the
    // only scaling applied.
    Card(
        onClick = select,
        modifier = modifier
            .width(width)
            .height(imageHeight + footerHeight)
            .zIndex(if (localFocus.value) 2f else 0f)
            .graphicsLayer {
                // The zIndex of 2 for the focused card makes its scaled bounds draw over
                // neighbours in the lane.
                scaleX = focusScale
                scaleY = focusScale
                shadowElevation = if (localFocus.value) 10.dp.toPx() else 0f
            }
            .onFocusChanged {
                // hasFocus also counts, so focus on a child keeps the card styled as focused.
                localFocus.value = it.isFocused || it.hasFocus
                if (it.isFocused || it.hasFocus) {
                    onFocused()
                } else {
                    // On losing focus any press the gesture is tracking is dropped, so it cannot
                    // resolve against this card later.
                    gesture.reset()
                }
            }
            .onPreviewKeyEvent { event ->
                when (event.nativeKeyEvent.keyCode) {
                    // Both key-down and key-up reach the gesture: key-down passes the event time
                    // and whether it is a repeat, and key-up passes the event time.
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                    AndroidKeyEvent.KEYCODE_ENTER -> {
                        // The gesture returns SHORT, LONG or another value; only SHORT and LONG
                        // act, and anything else does nothing.
                        when (
                            if (event.type == KeyEventType.KeyDown) gesture.down(event.nativeKeyEvent.eventTime, event.nativeKeyEvent.repeatCount > 0)
                            else gesture.up(event.nativeKeyEvent.eventTime)
                        ) {
                            HomeSelectGesture.Action.SHORT -> select()
                            // menu receives true when the long press resolves on key-down and
                            // false when it resolves on key-up.
                            HomeSelectGesture.Action.LONG -> menu(event.type == KeyEventType.KeyDown)
                            else -> Unit
                        }
                        // Returning true consumes both key types here in the preview pass, so Card
                        // does not see these keys and select is only reached through the gesture.
                        true
                    }
                    // Menu calls menu(false) on key-down only, and its key-up is consumed as well.
                    AndroidKeyEvent.KEYCODE_MENU -> {
                        if (event.type == KeyEventType.KeyDown) menu(false)
                        true
                    }
                    else -> false
                }
            }
            .semantics(mergeDescendants = false) { contentDescription = item.media.title },
        shape = CardDefaults.shape(RoundedCornerShape(XtvControlTokens.cardRadius)),
        colors = CardDefaults.colors(containerColor = xtvSurface, focusedContainerColor = xtvFocusBackground),
        scale = CardDefaults.scale(focusedScale = 1f, pressedScale = 1f),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(1.5.dp, xtvFocusBorder),
                shape = RoundedCornerShape(XtvControlTokens.cardRadius)
            )
        )
    ) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(imageHeight)
            ) {
                XtvArtwork(
                    url = image,
                    title = item.media.title,
                    format = format,
                    modifier = Modifier.fillMaxSize(),
                )
                // Same condition as the 66.dp footer case, so the badge and the footer line below
                // it appear together.
                if (item.media.kind == "live" && !item.currentProgram.isNullOrBlank()) {
                    Text(
                        text = "AHORA",
                        color = xtvTextPrimary,
                        style = xtvTypography.labelSmall,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .background(xtvBackground.copy(alpha = .9f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 3.dp)
                    )
                }
                // Example: 30000 ms of 120000 ms gives 0.25. A duration of 0 is raised to 1 to
                // avoid dividing by zero, and the result is clamped to 0..1.
                item.progress?.let { progress ->
                    val fraction = (progress.progressMs.toFloat() / progress.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f)
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(Color.White.copy(alpha = .38f))
                            .semantics(mergeDescendants = false) { progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f) }
                    ) {
                        // The filled part takes the fraction of the track's width; the track
                        // behind it stays at 38% white.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(xtvPrimary))
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(footerHeight)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // With progress the title is held to one line so the status line still fits in the
                // 64.dp footer.
                Text(
                    item.media.title,
                    style = xtvTypography.labelLarge,
                    color = xtvTextPrimary,
                    maxLines = if (item.progress != null) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
                // Matches the badge condition, so live items with a current program get both the
                // badge and this line.
                if (item.media.kind == "live" && !item.currentProgram.isNullOrBlank()) {
                    Text(
                        text = "Ahora: ${item.currentProgram}",
                        color = xtvTextSecondary,
                        style = xtvTypography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Shows remaining minutes when the item has them, otherwise the generic "Continuar
                // viendo" text.
                item.progress?.let {
                    Text(
                        text = item.remainingMinutes?.let { "$it min restantes" } ?: "Continuar viendo",
                        color = xtvTextSecondary,
                        style = xtvTypography.labelSmall,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
