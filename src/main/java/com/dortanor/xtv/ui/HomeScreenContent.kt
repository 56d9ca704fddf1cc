/*
 * Destination body that renders the home screen and turns its callbacks into navigation or focus
 * actions. Lanes, destinations, channels and events all navigate through the shared
 * NavHostController, and every push uses launchSingleTop so a repeated request does not put a
 * second copy on top of the back stack. For side-rail navigation, the screen hands back a return
 * callback, which is stored in the shared delegate state for other code to read later.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.home.HomeScreen

internal class HomeScreenContent(
    private val navController: androidx.navigation.NavHostController,
    private val homeRailFocus: androidx.compose.ui.focus.FocusRequester,
    private val returnToHomeContentDelegate: androidx.compose.runtime.MutableState<(() -> Unit)?>,
) : @androidx.compose.runtime.Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: androidx.compose.animation.AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
    ) {
        HomeScreen(
            onSearch = { navController.navigateDestination(it) },
            onLive = { request ->
                navController.navigate(
                    LiveRoute(
                        request.channelId,
                        request.actionIntent,
                        request.sourceSurface,
                        request.sourceLaneId,
                        request.sourceItemKey,
                        request.sourceCtaId,
                        request.requestId,
                    )
                ) { launchSingleTop = true }
            },
            onBack = { homeRailFocus.requestFocus() },
            onConfirm = { function -> returnToHomeContentDelegate.value = function },
            onEvent = { request ->
                navController.navigate(LiveRoute(
                    eventId = request.eventId,
                    eventSources = request.openSources,
                    requestId = request.requestId
                )) { launchSingleTop = true }
            }
        )
    }
}
