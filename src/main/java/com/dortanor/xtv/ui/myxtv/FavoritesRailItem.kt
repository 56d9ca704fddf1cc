/*
 * Renders favorite channels through PersonalChannelRail inside a lazy list item, reading the
 * current favorites and detail from their states on each recomposition. Selecting a card stores
 * its rect as the detail origin. Toggling a card runs changeFavorite with this screen's section,
 * lists and transfer state, and cardFocus is handed through for focus.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import com.dortanor.xtv.data.Title

@Composable
internal fun LazyItemScope.FavoritesRailItem(
    channels: List<Title>,
    viewModel: MyXtvViewModel,
    section: String,
    entries: List<Title>,
    cardFocus: MutableMap<String, FocusRequester>,
    favorites: State<List<Title>>,
    detail: State<Title?>,
    origin: MutableState<Rect>,
    detailCanDisappear: MutableState<Boolean>,
    transfer: MutableState<Triple<String, String, String?>?>
) {
    PersonalChannelRail(
        "Canales favoritos",
        channels,
        favorites.value,
        detail.value,
        viewModel,
        { rect: Rect ->
            origin.value = rect
            // True here and false in the recent rail is the only difference in how the two rails
            // open details.
            detailCanDisappear.value = true
        },
        { title: Title -> changeFavorite(section, entries, channels, viewModel, transfer, title) },
        cardFocus
    )
}
