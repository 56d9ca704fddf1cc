/*
 * Empties the search text and the model query and cancels a pending result focus. Unless the search
 * is kept open, the bar is hidden; otherwise the keyboard counter is bumped so the still-open field
 * takes focus again.
 */
package com.dortanor.xtv.ui.series

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun clearSearch(
    searchText: TextFieldState,
    viewModel: SeriesViewModel,
    focusSearchResult: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    searchKeyboard: MutableIntState,
    keepSearchOpen: Boolean,
) {
    searchText.edit { replace(0, length, "") }
    viewModel.setSearchQuery("")
    focusSearchResult.value = false
    if (keepSearchOpen) searchKeyboard.intValue++ else searchOpen.value = false
}
