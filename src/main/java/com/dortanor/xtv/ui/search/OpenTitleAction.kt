/*
 * Opens one search result as a no-argument callback: rememberQuery runs first with the store and
 * both query states, and then the library view model opens the held title.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel

internal class OpenTitleAction(
    private val library: MyXtvViewModel,
    private val media: Title,
    private val recentStore: RecentSearchStore,
    private val queryState: State<String>,
    private val recentState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        rememberQuery(
            recentStore = recentStore,
            queryState = queryState,
            recentState = recentState
        )
        // This runs after rememberQuery, so the query states are already handled when the title
        // opens.
        library.openTitle(media)
    }
}
