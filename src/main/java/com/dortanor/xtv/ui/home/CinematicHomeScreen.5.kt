/*
 * Renders one home-screen rail: a header with a title and an optional button, then a horizontally
 * scrolling row of items. Its starting scroll position comes from the "rail.<lane>" anchor in the
 * player return restoration, and the live list state is passed back to the caller after each
 * composition so it can be recorded.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.player.LocalPlayerReturnRestoration
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTypography

// One titled horizontal row of home items with an optional "see all" button.
// The scroll position is restored from the player return context when present.
@Composable
private fun HomeRail(
    title: String,
    lane: String,
    items: List<HomeItem>,
    width: Dp,
    height: Dp,
    reduced: Boolean,
    onTracked: (String) -> Modifier,
    onVisible: (String) -> Unit,
    onLaneScrolled: (String, androidx.compose.foundation.lazy.LazyListState) -> Unit,
    onMenu: (HomeItem, String, Boolean) -> Unit,
    onSelect: (HomeItem) -> Unit,
    onSeeAll: (() -> Unit)?,
) {
    // An empty list draws nothing: no header, no button, and no list state is created or reported
    // for this lane.
    if (items.isEmpty()) return
    val restoration = LocalPlayerReturnRestoration.current
    val restoredAnchor = restoration?.anchors?.get("rail.$lane")
    // These initial values are read only when the state is first created. An anchor that appears
    // later does not move a rail that already exists. With no anchor, the row starts at item 0
    // with offset 0.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredAnchor?.index ?: 0,
        initialFirstVisibleItemScrollOffset = restoredAnchor?.offset ?: 0,
    )
    // Reports the rail's list state after every successful composition.
    val latestScrollCallback = remember(onLaneScrolled, lane, listState) { { onLaneScrolled(lane, listState) } }
    // Remembering the lambda keyed on the callback, lane and state keeps the same instance until
    // one of them changes.
    SideEffect(latestScrollCallback)
    Column(Modifier.padding(top = 12.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = XtvTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                style = XtvTypography.titleLarge,
            )
            onSeeAll?.let {
                // The focus-tracking id is the lane plus "-all", so lane "movies" gives
                // "movies-all". The button's content lambda is empty.
                XtvButton(it, onTracked("$lane-all").heightIn(min = 36.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 1.dp)) {}
            }
        }
        HomeRowViewport {
            LazyRow(
                modifier = Modifier.focusGroup(),
                state = listState,
                contentPadding = PaddingValues(start = 32.dp, top = 10.dp, end = 32.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keys are "lane|itemKey", for example "continue|42". Two items with the same key
                // in one lane would clash inside the LazyRow. Items in the "continue" lane, items
                // with progress, and items whose kind is neither movie nor series get the "photo"
                // content type. All others get "poster".
                items(
                    items = items,
                    key = { item -> "$lane|${item.key}" },
                    contentType = { item ->
                        if (lane == "continue" || item.progress != null || (item.media.kind != "movie" && item.media.kind != "series")) "photo" else "poster"
                    },
                ) { item ->
                    HomeRailItem(item, lane, width, onSelect, onTracked, onMenu, height, reduced)
                }
            }
        }
    }
}
