/*
 * Empties both the search text field and the model query and cancels a pending result focus.
 * Unless the search is kept open, the bar is hidden; otherwise the keyboard counter is bumped so the
 * still-open field takes focus again.
 */
package com.dortanor.xtv.ui.movies

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun clearSearch(
    searchText: TextFieldState,
    viewModel: MoviesViewModel,
    focusSearchResultState: MutableState<Boolean>,
    searchOpenState: MutableState<Boolean>,
    searchKeyboardState: MutableIntState,
    keepSearchOpen: Boolean,
) {
    searchText.edit { replace(0, length, "") }
    viewModel.setSearchQuery("")
    focusSearchResultState.value = false
    if (keepSearchOpen) searchKeyboardState.intValue++ else searchOpenState.value = false
}
