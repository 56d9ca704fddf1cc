/*
 * Search entry in the category menu: clicking it opens inline search and bumps a keyboard counter,
 * and focusing it marks the categories zone as active.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

@Composable
internal fun LazyItemScope.EpgScreenSearchItem(
    inlineSearch: MutableState<Boolean>,
    selectedMenuIndex: Int,
    categoryTarget: FocusRequester,
    pendingSearchFocus: MutableState<Boolean>,
    searchKeyboard: MutableIntState,
    zoneState: MutableState<String>,
) {
    // Remembered only against inlineSearch, so the same lambda is reused across recompositions
    // while that state object stays the same.
    val onClick = remember(inlineSearch) {
        {
            inlineSearch.value = true
            pendingSearchFocus.value = false
            // Each click yields a new counter value, so readers of searchKeyboard see a change
            // even when inline search was already open.
            searchKeyboard.intValue = searchKeyboard.intValue + 1
        }
    }
    // When selectedMenuIndex is 0 this item carries categoryTarget, so requesting that target
    // focuses the search entry.
    val modifier = if (selectedMenuIndex == 0) {
        Modifier.focusRequester(categoryTarget)
    } else {
        Modifier
    }
    val onFocus = remember {
        { focusState: FocusState ->
            if (focusState.isFocused) {
                // Only gaining focus sets the zone; losing focus leaves zoneState unchanged.
                zoneState.value = "categories"
            }
        }
    }
    LiveCategoryMenuItem("Buscar", false, onClick, modifier.onFocusChanged(onFocus))
}
