/*
 * Loads the client heroes and replaces the stored list with at most the first ten of them.
 * Cancellation is rethrown so it still ends the refresh.
 */
package com.dortanor.xtv.ui.home

import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal suspend fun HomeViewModel.refreshClientHeroes() {
    try {
        val heroes = repository.getClientHeroes()
        mutable.update { it.copy(xceCampaigns = heroes.take(10)) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed hero load leaves the current state untouched.
    }
}
