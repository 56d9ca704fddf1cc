/*
 * Builds the key handler for the list row at the given index, moving D-pad focus between screen
 * zones. Left goes back to the category menu through toCategories. Right moves to the info panel.
 * Up is handled only on the first row.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ListNavigationKeyHandler(
    scope: CoroutineScope,
    categoriesScroll: LazyListState,
    selectedMenuIndex: Int,
    categoryTarget: FocusRequester,
    zone: MutableState<String>,
    infoTarget: FocusRequester,
    categoryId: String?,
    showEventFilters: Boolean,
    filterTarget: FocusRequester,
    inlineSearch: MutableState<Boolean>,
    searchTarget: FocusRequester,
    index: Int
): (KeyEvent) -> Boolean {
    return@ListNavigationKeyHandler keyEvent@{ event: KeyEvent ->
        if (event.type != KeyEventType.KeyDown) return@keyEvent false
        // Left and Right always consume the press. Up is consumed only when it has somewhere to
        // go; otherwise false lets the list move between rows itself. When inline search is on, it
        // takes priority over the event filters. Any exception from requesting search focus is
        // swallowed, and the press still counts as consumed.
        return@keyEvent when (event.key) {
            Key.DirectionLeft -> { toCategories(scope, categoriesScroll, selectedMenuIndex, categoryTarget, zone); true }
            // The zone becomes info only if requestFocus reports success, so a refused request
            // leaves the zone as it was.
            Key.DirectionRight -> { if (runCatching { infoTarget.requestFocus() }.isSuccess) zone.value = "info"; true }
            // Up from the first row goes to the inline search field or, in the events category, to the filters
            Key.DirectionUp -> { if (inlineSearch.value && index == 0) { runCatching { searchTarget.requestFocus() }; true } else if (categoryId == "XTV_EVENTS" && index == 0 && showEventFilters) { if (runCatching { filterTarget.requestFocus() }.isSuccess) zone.value = "filters"; true } else false }
            else -> false
        }
    }
}
