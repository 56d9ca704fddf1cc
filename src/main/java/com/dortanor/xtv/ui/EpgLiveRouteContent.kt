/*
 * Turns the live route's arguments into at most one live-channel request and one event request for
 * the EPG screen, whose back action pops the navigation stack.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.dortanor.xtv.ui.epg.EpgScreen
import com.dortanor.xtv.ui.home.HomeEventRequest
import com.dortanor.xtv.ui.home.HomeLiveRequest

/**
 * Content of the [LiveRoute] destination: turns the route arguments into pending
 * live / event requests for the EPG screen.
 */
@Composable
internal fun EpgLiveRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    val route = entry.toRoute<LiveRoute>()
    // Built only when the route carries a channel id; a missing source surface becomes "HOME", and
    // missing lane and item keys become empty strings.
    val liveRequest = route.channelId?.let { channelId ->
        HomeLiveRequest(
            channelId = channelId,
            actionIntent = route.actionIntent,
            sourceSurface = route.sourceSurface ?: "HOME",
            sourceLaneId = route.sourceLaneId.orEmpty(),
            sourceItemKey = route.sourceItemKey.orEmpty(),
            sourceCtaId = route.sourceCtaId,
            requestId = route.requestId
        )
    }
    // Built independently of the live request, so a route with both ids yields two requests
    // sharing one request id, and a route with neither yields none.
    val eventRequest = route.eventId?.let { eventId ->
        HomeEventRequest(
            eventId = eventId,
            requestId = route.requestId,
            openSources = route.eventSources
        )
    }
    EpgScreen(
        onBack = {
            navController.popBackStack()
        },
        pendingLiveRequest = liveRequest,
        pendingEventRequest = eventRequest
    )
}
