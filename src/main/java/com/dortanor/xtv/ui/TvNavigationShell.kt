/*
 * Hosts a TV app's top navigation bar over a Navigation Compose host and works out the active tab
 * by checking whether the current route string contains a tab route's class simple name.
 * TvNavigationShell creates the shared state: the focus requesters, the top-nav focus flag, the
 * swap-pending flag, the stored Home-focus callback and the header color target. It hands all of
 * these to TvNavigationShellContent, which writes to them. Two effects keyed on the route then
 * hand focus back to Home content after Live or after a pending swap. The back callback first
 * moves focus up to the tab bar, and a second press navigates to Home.
 */
package com.dortanor.xtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.components.TopNavFocusHost
import com.dortanor.xtv.ui.components.rememberTopNavFocusController
import com.dortanor.xtv.ui.player.LiveViewportController
import com.dortanor.xtv.ui.player.LocalLiveViewportController
import com.dortanor.xtv.ui.player.PlayerResumeEnvelope
import com.dortanor.xtv.ui.player.PlayerRestoredDetail
import com.dortanor.xtv.ui.player.playbackModeAsState
import com.dortanor.xtv.ui.theme.XtvAmbientHost
import com.dortanor.xtv.ui.theme.XtvBackground

/**
 * List order sets the tab indices, and index 0 must stay Home because both activeIndex fallbacks
 * and homeRailFocusRequester assume it.
 */
val NAV_ITEMS = listOf(
    NavigationItem("Inicio", "⌂", HomeRoute),
    NavigationItem("En Vivo", "TV", LiveRoute()),
    NavigationItem("Películas", "🎬", MoviesRoute),
    NavigationItem("Series", "🎞", SeriesRoute),
    NavigationItem("Buscar", "🔍", SearchRoute),
    NavigationItem("Mi XTV", "★", MyXtvRoute),
    NavigationItem("Ajustes", "⚙", SettingsRoute)
)

val LocalTopNavFocused = compositionLocalOf { false }
/**
 * Default values are a false flag and no-op lambdas, so a reader with no provider above it gets a
 * harmless result instead of a crash.
 */
val LocalBackToTopNav = compositionLocalOf<(() -> Unit)> { { } }

@Composable
fun TvNavigationShell(
    envelope: PlayerResumeEnvelope? = null,
    onRestorationDismissed: () -> Unit = {}
) {
    val navController = rememberNavController()
    
    // Resume navigation: map the saved surface name to its type-safe route
    // and let Navigation Compose restore that destination's state.
    LaunchedEffect(envelope?.context?.owner) {
        if (envelope != null) {
            val surface = envelope.context.surface
            // Unknown surfaces fall back by content: a "LIVE" domain gives LiveRoute(), a non-null
            // seriesId gives SeriesRoute, and anything else gives MoviesRoute.
            val targetRoute: Any = when (surface) {
                "MOVIES" -> MoviesRoute
                "MY_XTV" -> MyXtvRoute
                "SEARCH" -> SearchRoute
                "SERIES" -> SeriesRoute
                "HOME" -> HomeRoute
                else -> {
                    // Fallback to domain if surface is unknown
                    if (envelope.domain == "LIVE") LiveRoute()
                    else if (envelope.context.seriesId != null) SeriesRoute
                    else MoviesRoute
                }
            }

            // launchSingleTop avoids stacking a second copy of a destination that is already on
            // top, and restoreState brings back state saved by an earlier popUpTo with saveState.
            navController.navigate(targetRoute) {
                // No popUpTo Home here.
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // Holds one requester per tab and is remembered once, so each index keeps the same requester
    // across recompositions.
    val topNavFocusRequesters = remember { List(NAV_ITEMS.size) { FocusRequester() } }
    val homeRailFocusRequester = topNavFocusRequesters[0]
    // Stays null until the content registers a callback, and both effects call it with a safe
    // call, so nothing happens before registration.
    val returnHomeContentFocus = remember { mutableStateOf<(() -> Unit)?>(null) }
    val navBackStackEntry = navController.currentBackStackEntryAsState().value

    val currentDestination = navBackStackEntry?.destination
    val currentRouteId = currentDestination?.route.orEmpty()

    // indexOfFirst returns -1 when no name matches, and the coercion turns that into 0 (Home). For
    // example, a route containing "MoviesRoute" gives index 2.
    val activeIndex = NAV_ITEMS.indexOfFirst {
        val routeName = it.route::class.simpleName ?: ""
        currentRouteId.contains(routeName)
    }.coerceAtLeast(0)
    
    val isTopNavFocused = remember { mutableStateOf(false) }
    
    // Sequencer flags for deterministic focus transitions
    val isReturningFromLive = remember { mutableStateOf(false) }
    val isSwapPending = remember { mutableStateOf(false) }

    // Runs on every route change and first clears the top-nav focus flag.
    LaunchedEffect(currentDestination?.route) {
        isTopNavFocused.value = false

        // Arriving on Live only sets the flag, so the Home branch below can act on a later route
        // change.
        if (currentRouteId.contains("LiveRoute")) {
            isReturningFromLive.value = true
            return@LaunchedEffect
        }

        // Home takes focus back only after a visit to Live, and other arrivals at Home keep the
        // default focus.
        if (currentRouteId.contains("HomeRoute") && isReturningFromLive.value) {
            isReturningFromLive.value = false
            
            // Wait two frames for the Home content to settle
            withFrameNanos { }
            withFrameNanos { }
            
            // Then hand focus back to the Home content
            returnHomeContentFocus.value?.invoke()
        }
    }

    // The keys include the swap flag and the callback, so the effect runs again when the content
    // sets a swap or registers its callback later.
    LaunchedEffect(
        currentDestination?.route,
        isSwapPending.value, 
        returnHomeContentFocus.value
    ) {
        // ONLY runs if a swap is pending and we are mid-transition back to Home
        if (isSwapPending.value && 
            returnHomeContentFocus.value != null && 
            currentRouteId.contains("HomeRoute")
        ) {
            withFrameNanos { } // Stabilize
            returnHomeContentFocus.value?.invoke()
            // Clearing the flag after the callback makes the handoff happen once per swap.
            isSwapPending.value = false
        }
    }

    val context = LocalContext.current
    val playbackCoordinator = remember {
        PlaybackCoordinator.getInstance(context)
    }
    // Creates one controller per shell and provides it below through LocalLiveViewportController.
    val liveViewportController = remember { LiveViewportController() }
    val mode by playbackCoordinator.playbackModeAsState()
    // Fullscreen playback turns off the ambient artwork in XtvAmbientHost through ambient.
    val isFullscreen = mode == PlaybackMode.FULLSCREEN
    val isHomeRoute = currentRouteId.contains("HomeRoute")
    
    val xtvBackground = XtvBackground
    // Animates color changes from LocalHomeHeaderColorUpdate-style updates over 720 ms, and the
    // target resets to XtvBackground whenever that value changes.
    val homeHeaderColorTarget = remember(xtvBackground) { mutableStateOf(xtvBackground) }
    val animatedHeaderColor by animateColorAsState(
        targetValue = homeHeaderColorTarget.value,
        animationSpec = tween(durationMillis = 720),
        label = "HomeMenuHeroPalette"
    )

    // activeIndex is one of the keys, so the lambda targets the current tab's requester, while the
    // MutableState objects are read at call time.
    val onBackToTopNav = remember(playbackCoordinator, navController, topNavFocusRequesters, activeIndex) {
        {
            // Handles the second stage of back: with the tab bar already focused, Live playback is
            // stopped and the app goes to Home, popping up to Home and saving its state.
            if (isTopNavFocused.value) {
                if (playbackCoordinator.playbackState.value.domain == ContentDomain.LIVE) {
                    playbackCoordinator.exitLivePlayback()
                }
                navController.navigate(HomeRoute) {
                    popUpTo(HomeRoute) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            } else {
                // requestFocus can throw when the requester is not attached, and runCatching turns
                // that into false, which leads to the same exit to Home.
                val didFocus = runCatching { topNavFocusRequesters[activeIndex].requestFocus(); true }.getOrDefault(false)
                if (!didFocus) {
                    if (playbackCoordinator.playbackState.value.domain == ContentDomain.LIVE) {
                        playbackCoordinator.exitLivePlayback()
                    }
                    navController.navigate(HomeRoute) {
                        popUpTo(HomeRoute) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                } else {
                    // The flag is set only after focus actually moved, so the next back press
                    // takes the exit branch.
                    isTopNavFocused.value = true
                }
            }
        }
    }

    XtvAmbientHost(
        key = currentDestination?.route,
        ambient = !isFullscreen
    ) {
        CompositionLocalProvider(LocalLiveViewportController provides liveViewportController) {
            TvNavigationShellContent(
                envelope = envelope,
                playbackCoordinator = playbackCoordinator,
                liveViewportController = liveViewportController,
                isFullscreen = isFullscreen,
                currentDestination = currentDestination,
                isHomeRoute = isHomeRoute,
                topNavFocusRequesters = topNavFocusRequesters,
                navController = navController,
                animatedHeaderColor = animatedHeaderColor,
                isTopNavFocused = isTopNavFocused,
                isSwapPending = isSwapPending,
                onBackToTopNav = onBackToTopNav,
                homeHeaderColorTarget = homeHeaderColorTarget,
                homeRailFocusRequester = homeRailFocusRequester,
                returnHomeContentFocus = returnHomeContentFocus,
                onRestorationDismissed = onRestorationDismissed
            )
        }
    }
}

/**
 * Lays out the shell: the NavHost with the shell's composition locals, the top bar (hidden in
 * fullscreen playback), the player overlay and, for a restored player context, the restored detail.
 * Writes the top-nav focus flag, the swap-pending flag and the header color target.
 */
@Composable
private fun TvNavigationShellContent(
    envelope: PlayerResumeEnvelope?,
    playbackCoordinator: PlaybackCoordinator,
    @Suppress("UNUSED_PARAMETER") liveViewportController: LiveViewportController,
    isFullscreen: Boolean,
    currentDestination: NavDestination?,
    isHomeRoute: Boolean,
    topNavFocusRequesters: List<FocusRequester>,
    navController: NavHostController,
    animatedHeaderColor: Color,
    isTopNavFocused: MutableState<Boolean>,
    isSwapPending: MutableState<Boolean>,
    onBackToTopNav: () -> Unit,
    homeHeaderColorTarget: MutableState<Color>,
    homeRailFocusRequester: FocusRequester,
    returnHomeContentFocus: MutableState<(() -> Unit)?>,
    onRestorationDismissed: () -> Unit,
) {
    val headerColorSetter = remember(homeHeaderColorTarget) { HomeHeaderColorSetter(homeHeaderColorTarget) }
    Box(modifier = Modifier.fillMaxSize().background(XtvBackground)) {
        CompositionLocalProvider(
            LocalTopNavFocused provides isTopNavFocused.value,
            LocalHomeHeaderColorUpdate provides headerColorSetter,
            LocalBackToTopNav provides onBackToTopNav,
        ) {
            // Home runs under the bar's gradient; every other screen starts below the 64dp bar, so
            // Down from a tab finds the screen's first control.
            Box(Modifier.fillMaxSize().padding(top = if (isHomeRoute || isFullscreen) 0.dp else 64.dp)) {
                TvNavigationShellNavHostContent(
                    navController = navController,
                    homeRailFocus = homeRailFocusRequester,
                    returnToHomeContent = returnHomeContentFocus,
                )
            }
        }
        if (!isFullscreen) {
            XtvTopNavigation(
                route = currentDestination?.route.orEmpty(),
                showGradient = isHomeRoute,
                backdropColor = animatedHeaderColor,
                modifier = Modifier.align(Alignment.TopCenter),
                focusRequesters = topNavFocusRequesters,
                backEnabled = !isFullscreen,
                onNavFocusChanged = { isTopNavFocused.value = it },
                onHomeSelected = {
                    if (isHomeRoute) {
                        // Already on Home: the selection moves down into the Home content.
                        returnHomeContentFocus.value?.invoke()
                    } else {
                        // The swap effect hands focus to the Home content once Home is shown.
                        isSwapPending.value = true
                        navController.navigate(HomeRoute) {
                            popUpTo(HomeRoute) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
                onNavigate = { item ->
                    navController.navigate(item.route) {
                        popUpTo<HomeRoute> { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                onBackKey = onBackToTopNav,
            )
        }
        TvNavigationShellPlayerOverlay(playbackCoordinator, currentDestination)
        if (envelope != null) {
            PlayerRestoredDetail(envelope = envelope, onDismiss = onRestorationDismissed)
        }
    }
}

/**
 * Computes its own active tab from the route string in the same way as the shell. Back
 * interception is limited to non-Home tabs, and an optional gradient is built from the backdrop
 * color. The tab list itself is drawn by XtvTopNavContent inside TopNavFocusHost.
 */
@Composable
private fun XtvTopNavigation(
    route: String,
    showGradient: Boolean,
    backdropColor: Color,
    modifier: Modifier = Modifier,
    focusRequesters: List<FocusRequester>,
    backEnabled: Boolean,
    onNavFocusChanged: (Boolean) -> Unit,
    onHomeSelected: () -> Unit,
    onNavigate: (NavigationItem) -> Unit,
    onBackKey: () -> Unit
) {
    val focusController = rememberTopNavFocusController()
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    // Holds a single-element array that is remembered across recompositions, so XtvTopNavContent
    // can change it without causing a recomposition.
    val focusTag = remember { longArrayOf(0L) }
    val activeIndex = NAV_ITEMS.indexOfFirst {
        route.contains(it.route::class.simpleName ?: "")
    }.coerceAtLeast(0)
    
    // Only intercept back key if we are NOT on the Home route already
    BackHandler(enabled = backEnabled && activeIndex > 0) { onBackKey() }
    
    // The tint sits 42% of the way from backdropColor toward XtvBackground, and the gradient fades
    // from 0.84 alpha to 0.37 alpha to transparent, top to bottom.
    val gradientTint = lerp(backdropColor, XtvBackground, 0.42f)
    val gradientModifier = if (showGradient) {
        Modifier.background(
            Brush.verticalGradient(
                colors = listOf(
                    gradientTint.copy(alpha = 0.84f),
                    gradientTint.copy(alpha = 0.37f),
                    Color.Transparent
                )
            )
        )
    } else {
        Modifier
    }
    TopNavFocusHost(
        controller = focusController,
        modifier = modifier
            .fillMaxWidth()
            .then(gradientModifier)
    ) {
        XtvTopNavContent(
            showGradient = showGradient,
            onNavFocusChanged = onNavFocusChanged,
            focusController = focusController,
            focusRequesters = focusRequesters,
            activeIndex = activeIndex,
            listState = listState,
            focusTag = focusTag,
            focusManager = focusManager,
            onHomeSelected = onHomeSelected,
            onNavigate = onNavigate
        )
    }
}

/**
 * Maps destination strings to routes. Both "sports" and "live" map to LiveRoute(), and any unknown
 * string maps to Home.
 */
internal fun NavHostController.navigateDestination(destination: String) {
    val target = when (destination) {
        "favorites" -> MyXtvRoute
        "movies" -> MoviesRoute
        "search" -> SearchRoute
        "series" -> SeriesRoute
        "sports" -> LiveRoute()
        "live" -> LiveRoute()
        "settings" -> SettingsRoute
        else -> HomeRoute
    }
    navigate(target) {
        // Pop to Home, saving its state, and restore the target's state.
        popUpTo<HomeRoute> { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
