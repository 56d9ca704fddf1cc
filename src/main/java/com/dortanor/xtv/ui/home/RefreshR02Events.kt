/*
 * Refreshes the R02 events by delegating straight to loadR02Events.
 */
package com.dortanor.xtv.ui.home

internal suspend fun HomeViewModel.refreshR02Events() {
    loadR02Events()
}
