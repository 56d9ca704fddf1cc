/*
 * Renders recently viewed titles through PersonalChannelRail, reading the current favorites and
 * detail from their states. Opening a card stores its rect as the detail origin. Unlike the
 * favorites rail, it passes no toggle callback and no focus map.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.dortanor.xtv.data.Title

@Composable
internal fun LazyItemScope.RecentRailItem(
    viewModel: MyXtvViewModel,
    recent: State<List<Title>>,
    favorites: State<List<Title>>,
    detail: State<Title?>,
    origin: MutableState<Rect>,
    detailCanDisappear: MutableState<Boolean>
) {
    // Recent items open details that must stay visible, unlike the favorites rail.
    PersonalChannelRail(
        "Vistos recientemente",
        recent.value,
        favorites.value,
        detail.value,
        viewModel,
        { rect: Rect ->
            origin.value = rect
            detailCanDisappear.value = false
        }
    )
}
