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
fun CinematicHomeScreen(viewModel: HomeViewModel, onNavigate: (String) -> Unit, onLiveRequest: (HomeLiveRequest) -> Unit, onRequestRail: () -> Unit, registerReturn: ((() -> Unit)) -> Unit, onEventRequest: (HomeEventRequest) -> Unit = {}) {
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
        ambient.setHomePresence(photo)
        ambient.setHomeDetail(detail)
        onDispose { ambient.setHomePresence(null); ambient.setHomeDetail(null) }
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
    var foreground by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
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
    // foreground.
    DisposableEffect(lifecycle, heroController) {
        val observer = LifecycleEventObserver { _, _ ->
            foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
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
            mapOf("home" to playerAnchor(verticalState)) +
                rowStates.mapKeys { "rail." + it.key }.mapValues { playerAnchor(it.value) }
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
    // Registered once per entry. Disposal cancels any navigation job still running.
    DisposableEffect(Unit) {
        registerReturn { returnAction() }
        onDispose { navigationJob?.cancel() }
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
        heroController.sync(ui.heroSlides, ui.activeHeroSlide, heroCanRotate && foreground && !topNavFocused, reduced, preferences)
    }
    // When a recovery item appears and the hero's action is a retry, focus moves to the hero play
    // button, unless fullscreen or an overlay is active.
    LaunchedEffect(ui.recovery?.item?.key, playback.mode) {
        if (ui.recovery != null &&
            ui.activeHeroSlide?.actionType == HeroActionType.RETRY_RECOVERY &&
            playback.mode != PlaybackMode.FULLSCREEN &&
            menu == null &&
            ui.detail == null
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
        // The ambient hero is updated once per slide key, using the color present at that moment.
        LaunchedEffect(visibleSlide?.key) {
            ambient.setHomeHero(visibleItem, heroPresentation.current?.color)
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
            CinematicHomeContent(
                verticalState, heroHeight, heroPresentationState, heroFade, profileGreeting, visibleItem,
                visibleSlide, viewModel, playerOrigin, railReturnKey, onLiveRequest, onEventRequest,
                modalReturnKey, focusRegistry, playerReturnKey, uiState, largeItems, selectionItems,
                seriesItems, discoverItems, ambient, lanes, onNavigate, emptyContinue, largeCardWidth,
                reduced, rowStates, posterWidth, this@BoxWithConstraints, heroPresence, actualFocusState,
                sportsDetailState, detailOriginState, heroRequester, menuState, allContinueState,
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
            val favorite = ui.favorites.any { homeKey(it) == favoriteKey(target.item) }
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
