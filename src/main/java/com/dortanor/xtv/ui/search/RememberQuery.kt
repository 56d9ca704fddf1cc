/*
 * Saves the current query to the recent searches and publishes the list the store returns, as the
 * search screen does when a title is opened or played from the results.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun rememberQuery(
    recentStore: RecentSearchStore,
    queryState: State<String>,
    recentState: MutableState<List<String>>
) {
    recentState.value = recentStore.remember(queryState.value)
}
