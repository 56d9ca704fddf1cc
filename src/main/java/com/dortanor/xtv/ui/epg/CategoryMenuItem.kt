/*
 * Renders the "all in parent" entry of an open submenu, which selects the parent category itself.
 * It puts three modifiers on LiveCategoryMenuItem. The first is the category focus target, used
 * only when the remembered menu index is 1. The second is a preview handler that sends Right on to
 * toChannels. The third is a focus listener that sets the zone to categories.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.dortanor.xtv.data.network.CategoryDto

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CategoryMenuItem(
    openParent: CategoryDto,
    categoryId: String?,
    lastChannelId: MutableState<String?>,
    onCategorySelected: (String?) -> Unit,
    selectedMenuIndex: Int,
    categoryTarget: FocusRequester,
    channelAnchorIndex: Int?,
    showEventFilters: Boolean,
    filterTarget: FocusRequester,
    scope: CoroutineScope,
    channelsScroll: LazyListState,
    zone: MutableState<String>,
    channelTarget: FocusRequester
) {
    // The entry shows as selected when the current category is the open parent. Clicking it while
    // it is already selected does nothing.
    LiveCategoryMenuItem(
        name = "Todo en ${openParent.name}",
        selected = categoryId == openParent.id,
        onClick = {
            if (categoryId != openParent.id) {
                // Only when the category actually changes is the remembered channel cleared, and
                // this happens before the new id is reported.
                lastChannelId.value = null
                onCategorySelected(openParent.id)
            }
        },
        modifier = Modifier
            .then(if (selectedMenuIndex == 1) Modifier.focusRequester(categoryTarget) else Modifier)
            .onPreviewKeyEvent(
                ChannelsRightKeyHandler(
                    channelAnchorIndex,
                    categoryId,
                    showEventFilters,
                    filterTarget,
                    scope,
                    zone,
                    channelsScroll,
                    channelTarget
                )
            )
            .onFocusChanged { state -> if (state.isFocused) zone.value = "categories" }
    )
}
