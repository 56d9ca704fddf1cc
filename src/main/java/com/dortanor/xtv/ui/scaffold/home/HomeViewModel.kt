/*
 * Holds the home screen's state in one flow and changes it only through intents, each turning the
 * current state into a new copy inside an atomic update. A refresh request sets the refreshing
 * flag, and arriving entries clear it while keeping the selection only if its id still exists.
 */
package com.dortanor.xtv.ui.scaffold.home

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HomeViewModel : ViewModel() {
    private val mutableState = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = mutableState.asStateFlow()

    fun onIntent(intent: HomeIntent) {
        mutableState.update { current ->
            when (intent) {
                HomeIntent.RefreshRequested -> current.copy(isRefreshing = true)
                is HomeIntent.EntriesReceived -> {
                    // Duplicate ids keep their first occurrence, so ids 1, 2, 1 become 1, 2.
                    val uniqueEntries = intent.entries.distinctBy { it.id }
                    current.copy(
                        entries = uniqueEntries,
                        // Keep the selection only if it still exists in the new entries
                        selectedId = current.selectedId?.takeIf { selectedId ->
                            uniqueEntries.any { it.id == selectedId }
                        },
                        isRefreshing = false,
                    )
                }
                is HomeIntent.SelectEntry -> {
                    // An id not among the current entries leaves the state unchanged.
                    if (current.entries.any { it.id == intent.id }) {
                        current.copy(selectedId = intent.id)
                    } else {
                        current
                    }
                }
                HomeIntent.ClearSelection -> current.copy(selectedId = null)
            }
        }
    }
}
