/*
 * Composes one tab of the top navigation bar for a lazy list index: it builds a modifier chain of
 * focus requester, top-nav focus tracking, a focus listener and a preview key handler, then draws
 * TopNavigationTab with the item's title and selected state. The listener, key handler and click
 * callback are remembered and rebuilt only when a value they capture changes, so recomposition
 * reuses the same instances.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.dortanor.xtv.ui.components.TopNavFocusController
import com.dortanor.xtv.ui.components.topNavFocusable

internal class TvNavigationTabItem(
    private val items: List<NavigationItem>,
    private val selectedIndex: Int,
    private val tabFocusRequesters: List<FocusRequester>,
    private val topNavController: TopNavFocusController,
    private val onFocusChange: (Boolean) -> Unit,
    private val lastLateralKeyAt: LongArray,
    private val focusManager: FocusManager,
    private val onReturnHome: () -> Unit,
    private val onClick: (NavigationItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list, so it must lie within items and tabFocusRequesters or
        // these lookups throw.
        val item = items[index]
        // The click wrapper is rebuilt only when the callback or the item changes.
        val onItemClick = remember(onClick, item) { TvNavigationItemClick(onClick, item) }
        scope.TopNavButton(
            item = item,
            isSelected = index == selectedIndex,
            index = index,
            totalItems = items.size,
            focusController = topNavController,
            tabFocusRequesters = tabFocusRequesters,
            lastLateralKeyAt = lastLateralKeyAt,
            focusManager = focusManager,
            onFocusChange = onFocusChange,
            onClick = onItemClick,
            selectedIndex = selectedIndex,
            onReturnHome = onReturnHome,
        )
    }
}

/**
 * One tab: focus requester, top-nav focus tracking, a focus listener and a preview key handler
 * around TopNavigationTab. Without an explicit selectedIndex and onReturnHome, a selected tab
 * stands for the selection and its own click for the return home.
 */
@Composable
internal fun LazyItemScope.TopNavButton(
    item: NavigationItem,
    isSelected: Boolean,
    index: Int,
    @Suppress("UNUSED_PARAMETER") totalItems: Int,
    focusController: TopNavFocusController,
    tabFocusRequesters: List<FocusRequester>,
    lastLateralKeyAt: LongArray,
    focusManager: FocusManager,
    onFocusChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    selectedIndex: Int = if (isSelected) index else -1,
    onReturnHome: () -> Unit = onClick,
) {
    // The listener and key handler are remembered and rebuilt only when a value they capture
    // changes; a new selectedIndex, for example, must replace the old handler, which would still
    // treat the stale selection as home.
    val handleFocusChange = remember(onFocusChange) { TvNavigationFocusListener(onFocusChange) }
    val handleLeftRight = remember(
        lastLateralKeyAt, index, this, tabFocusRequesters, focusManager, focusController, selectedIndex, onReturnHome,
    ) {
        TvNavigationKeyHandler(
            lastLateralKeyAt,
            index,
            this,
            focusManager,
            focusController,
            selectedIndex,
            onReturnHome,
            tabFocusRequesters,
        )
    }
    val modifier = Modifier
        .focusRequester(tabFocusRequesters[index])
        .topNavFocusable(focusController, item.title)
        .onFocusChanged(handleFocusChange)
        // Preview handling sees arrow keys before the focused tab's own key handlers, so the
        // handler's true result stops them there.
        .onPreviewKeyEvent(handleLeftRight)
    TopNavigationTab(item.title, isSelected, onClick, modifier, noHighlight = true)
}

/** The tab row's content: one TvNavigationTabItem per entry of NAV_ITEMS. */
internal fun topNavigationTabItems(
    selectedIndex: Int,
    tabFocusRequesters: List<FocusRequester>,
    topNavController: TopNavFocusController,
    onFocusChange: (Boolean) -> Unit,
    lastLateralKeyAt: LongArray,
    focusManager: FocusManager,
    onReturnHome: () -> Unit,
    onClick: (NavigationItem) -> Unit,
    scope: LazyListScope,
) {
    val itemContent = TvNavigationTabItem(
        NAV_ITEMS,
        selectedIndex,
        tabFocusRequesters,
        topNavController,
        onFocusChange,
        lastLateralKeyAt,
        focusManager,
        onReturnHome,
        onClick,
    )
    scope.items(NAV_ITEMS.size, key = { NAV_ITEMS[it].title }) { index -> itemContent(this, index) }
}
