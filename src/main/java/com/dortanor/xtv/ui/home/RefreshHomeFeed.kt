/*
 * Loads the home feed from the repository and stores it in state. A null feed fails the schema
 * check, so it is ignored, and cancellation is rethrown.
 */
package com.dortanor.xtv.ui.home

import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal suspend fun HomeViewModel.refreshHomeFeed() {
    try {
        val feed = repository.getHomeFeed()
        // Only feeds in the known schema are shown.
        if (feed?.schemaVersion == "xce-home-feed/1") {
            mutable.update { it.copy(xceFeed = feed) }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed feed load leaves the current state untouched.
    }
}
