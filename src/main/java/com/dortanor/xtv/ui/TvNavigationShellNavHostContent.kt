/*
 * Hosts the app's screens in one navigation graph, with home as the start destination and each
 * typed route mapped to its screen composable. Most screens get the shared controller so they can
 * navigate on their own. The reduced-motion flag is read once per composition and shared by the
 * movies and series transitions, while other routes keep the host's default transitions.
 */
package com.dortanor.xtv.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.search.SearchScreen
import com.dortanor.xtv.ui.settings.SettingsScreen

@Composable
internal fun TvNavigationShellNavHostContent(
  navController: NavHostController,
  homeRailFocus: FocusRequester,
  returnToHomeContent: MutableState<(() -> Unit)?>,
) {
  // Read once here so every transition lambda below captures the same value.
  val reducedMotion: Boolean = HomeMotionEngine.reducedMotion()
  val modifier: Modifier = Modifier.fillMaxSize()
  NavHost(navController = navController, startDestination = HomeRoute, modifier = modifier) {
    // Only home gets the rail focus requester and the return-to-home state.
    composable<HomeRoute> { HomeScreenContent(navController, homeRailFocus, returnToHomeContent)(this, it) }
    composable<LiveRoute> { EpgLiveRouteContent(navController, it) }
    // Movies and series cross-fade; with reduced motion the fade takes no time.
    composable<MoviesRoute>(
      enterTransition = { fadeIn(tween(if (reducedMotion) 0 else 200)) },
      exitTransition = { fadeOut(tween(if (reducedMotion) 0 else 120)) },
      popEnterTransition = { fadeIn(tween(if (reducedMotion) 0 else 200)) },
      popExitTransition = { fadeOut(tween(if (reducedMotion) 0 else 120)) },
    ) { MoviesHomeRouteContent(navController, it) }
    // Enter fades take 200 ms and exits 120 ms, so the outgoing screen is gone 80 ms before the
    // incoming one is fully shown.
    composable<SeriesRoute>(
      enterTransition = { fadeIn(tween(if (reducedMotion) 0 else 200)) },
      exitTransition = { fadeOut(tween(if (reducedMotion) 0 else 120)) },
      popEnterTransition = { fadeIn(tween(if (reducedMotion) 0 else 200)) },
      popExitTransition = { fadeOut(tween(if (reducedMotion) 0 else 120)) },
    ) { SeriesScreenContent(navController)(this, it) }
    composable<SportsRoute> { LiveRouteLauncher(navController)(this, it) }
    composable<SearchRoute> { SearchScreen() }
    composable<MyXtvRoute> { MyXtvContent(navController)(this, it) }
    composable<SettingsRoute> { SettingsScreen() }
  }
}
