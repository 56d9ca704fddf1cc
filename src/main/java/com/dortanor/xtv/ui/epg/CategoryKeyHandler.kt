/*
 * Builds the preview key handler for a category row, handling Right only. A row with children
 * opens its submenu, which matches the click action. A leaf row calls toChannels instead of
 * selecting a category.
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

import com.dortanor.xtv.data.network.CategoryDto

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CategoryKeyHandler(
    hasChildren: Boolean,
    category: CategoryDto,
    openParentId: MutableState<String?>,
    channelAnchorIndex: Int?,
    categoryId: String?,
    showEventFilters: Boolean,
    filterTarget: FocusRequester,
    scope: CoroutineScope,
    zone: MutableState<String>,
    channelsScroll: LazyListState,
    channelTarget: FocusRequester
): (KeyEvent) -> Boolean {
    // Key-up events, and every key other than Right, return false so they reach other handlers.
    return@CategoryKeyHandler keyEvent@{ event: KeyEvent ->
        if (event.type != KeyEventType.KeyDown) return@keyEvent false
        return@keyEvent when (event.key) {
            // Right is consumed in both branches. Unlike a click, Right on a leaf never changes
            // the selected category or clears the remembered channel.
            Key.DirectionRight -> { if (hasChildren) openParentId.value = category.id else toChannels(channelAnchorIndex, categoryId, showEventFilters, filterTarget, scope, zone, channelsScroll, channelTarget); true }
            else -> false
        }
    }
}
