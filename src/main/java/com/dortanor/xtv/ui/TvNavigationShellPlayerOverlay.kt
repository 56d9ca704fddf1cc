/*
 * Shows the player overlay above the shell and tells it whether the live screen is current.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavDestination
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.player.TvPlayerOverlay

@Composable
internal fun TvNavigationShellPlayerOverlay(
  coordinator: PlaybackCoordinator,
  currentDestination: NavDestination?,
) {
  // With no current destination, the route falls back to an empty string, so the live check is
  // false.
  val route: String? = currentDestination?.route
  // The overlay is told whether the live route is showing.
  TvPlayerOverlay(coordinator, (route ?: "").contains("LiveRoute"))
}
