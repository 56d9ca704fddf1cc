/*
 * Renders one row of the live category menu for a lazy list index, turning a CategoryDto into a
 * LiveCategoryMenuItem with click, key and focus handlers. The constructor holds the category
 * list, the current selection, shared mutable states for the open parent, the last channel and the
 * focus zone, and the focus requesters. Each invoke builds new handler objects from these.
 * CategoryItemPreviewKey and CategoryItemFocusChanged both receive zoneState, so key handling and
 * focus tracking share one zone value.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.dortanor.xtv.data.liveCategoryName
import com.dortanor.xtv.data.network.CategoryDto
import kotlinx.coroutines.CoroutineScope

private class EpgCategoryItemContent(
    private val items: List<CategoryDto>,
    private val categoryId: String?,
    private val childIds: Set<String>,
    private val openParentIdState: MutableState<String?>,
    private val lastChannelState: MutableState<String?>,
    private val onCategorySelected: (String?) -> Unit,
    private val rowOffset: Int,
    private val selectedMenuIndex: Int,
    private val categoryTarget: FocusRequester,
    private val channelAnchorIndex: Int?,
    private val showEventFilters: Boolean,
    private val scope: CoroutineScope,
    private val channelsScroll: LazyListState,
    private val filterTarget: FocusRequester,
    private val zoneState: MutableState<String>,
    private val channelTarget: FocusRequester,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val cat = items[i]
        val isAll = cat.id == "ALL_CHANNELS"
        val catId = cat.id
        // The ALL_CHANNELS row is active when no category is selected (categoryId is null). Other
        // rows are active only when their id matches categoryId.
        val isActive = if (isAll) categoryId == null else categoryId == catId
        val hasChildren = childIds.contains(catId)
        // Rows whose id is in childIds get a trailing arrow after the name.
        val name = cat.name.liveCategoryName() + if (hasChildren) "  ›" else ""
        val onClick = CategoryClickAction(hasChildren, cat, openParentIdState, isAll, categoryId, onCategorySelected, lastChannelState)
        // rowOffset turns the list index into a menu position. With rowOffset 1 and
        // selectedMenuIndex 3, only item 2 gets categoryTarget.
        val m = if ((i + rowOffset) == selectedMenuIndex) Modifier.focusRequester(categoryTarget) else Modifier
        val onKey = CategoryKeyHandler(hasChildren, cat, openParentIdState, channelAnchorIndex, categoryId, showEventFilters, filterTarget, scope, zoneState, channelsScroll, channelTarget)
        LiveCategoryMenuItem(
            name,
            isActive,
            onClick,
            m.onPreviewKeyEvent(onKey).onFocusChanged(ZoneFocusListener(zoneState))
        )
    }
}
