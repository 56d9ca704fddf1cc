/*
 * Renders one card of the continue-watching lazy grid as a HomePhotoCard. The shared first-card
 * focus requester goes only to the item whose key matches the first entry of allItems.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Devam-et ızgarasında tek kart — HomePhotoCard. İlk karta [first] focus requester atanır.
 */
@Composable
fun LazyGridItemScope.HomeAllContinueItem(
    index: Int, items: List<HomeItem>, allItems: List<HomeItem>,
    width: Dp, reduced: Boolean, first: FocusRequester,
    onPlay: (HomeItem) -> Unit, onInfo: (HomeItem) -> Unit,
) {
    val item = items[index]
    // The match is by key against allItems, not by index into items. So only the card that is
    // first overall gets the requester. An empty allItems gives null here.
    val isFirst = item.key == allItems.firstOrNull()?.key
    val mod = if (isFirst) Modifier.focusRequester(first) else Modifier
    // Each click lambda is remembered against onPlay or onInfo and the item, so it is rebuilt only
    // when one of those changes. The menu callback ignores its argument.
    HomePhotoCard(
        item, "continue", width, 0.dp, reduced, mod,
        onFocused = remember { {} },
        select = remember(onPlay, item) { { onPlay(item) } },
        menu = remember(onInfo, item) { { _: Boolean -> onInfo(item) } },
    )
}
