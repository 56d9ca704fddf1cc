/*
 * Renders one recent query as a button in a lazy list. The query string at the index is the button
 * label and also the key for its focus requester in the shared map, so focus can later be moved to
 * a specific recent entry. The click callback is remembered, keyed on the input state, view model
 * and query. It also receives the focusResults state.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.dortanor.xtv.ui.components.XtvButton

/**
 * One recent query as a button, with its own focus requester.
 */
internal class RecentSearchItem(
    private val items: List<String>,
    private val recentFocus: MutableMap<String, FocusRequester>,
    private val inputState: TextFieldState,
    private val viewModel: SearchViewModel,
    private val focusResults: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            // Indexing throws if the list's item count does not match items.
            val query = items[index]
            // getOrPut creates a FocusRequester the first time a query is shown and reuses it
            // after that, so requesters stay stable across recompositions. Two equal query strings
            // share one requester.
            XtvButton(
                onClick =
                    remember(inputState, viewModel, query) {
                        ChangeQueryAction(
                            query,
                            inputState,
                            viewModel,
                            focusResults,
                        )
                    },
                modifier =
                    Modifier.focusRequester(recentFocus.getOrPut(query) { FocusRequester() }),
            ) { Text(text = query) }
        }
}
