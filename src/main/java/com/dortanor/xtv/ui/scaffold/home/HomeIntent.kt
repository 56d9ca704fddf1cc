/*
 * Closed set of home screen events; being sealed, a when over it needs no else branch.
 */
package com.dortanor.xtv.ui.scaffold.home

sealed interface HomeIntent {
    data object RefreshRequested : HomeIntent

    data class SelectEntry(val id: String) : HomeIntent

    data class EntriesReceived(val entries: List<HomeEntry>) : HomeIntent

    data object ClearSelection : HomeIntent
}
