/*
 * Starts every home section refresh at the same time as sibling coroutines in the caller's scope.
 * Because it is an extension on CoroutineScope, cancelling that scope cancels all seven refreshes.
 */
package com.dortanor.xtv.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RefreshLaunchAction(
    private val model: HomeViewModel
) {
    fun CoroutineScope.launchAll(): Job {
        launch { model.refreshMovies() }
        launch { model.refreshSeries() }
        launch { model.refreshHomeFeed() }
        launch { model.refreshClientHeroes() }
        launch { model.refreshSportsEvents() }
        launch { model.refreshR02Events() }
        // Only the live-highlights job is returned, so a caller joining it does not wait for the
        // six section refreshes.
        return launch { RefreshLiveHighlightsAction(model).run() }
    }
}
