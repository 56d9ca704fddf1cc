/*
 * Renders one card of the personalized rail by index, handing the shared favorites, detail, view
 * model and callbacks straight to PersonalCard. The caller owns the map of focus requesters, so a
 * title reuses its requester across recompositions; with a null map, no requester is passed.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.home.homeKey

/**
 * One poster of the personalized rail.
 */
class PersonalChannelRailItem(
    private val items: List<Title>,
    private val favorites: List<Title>,
    private val detail: Title?,
    private val vm: MyXtvViewModel,
    private val onOrigin: (Rect) -> Unit,
    private val onFavorite: (Title) -> Unit,
    private val requesters: MutableMap<String, FocusRequester>?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val title = items[i]
        PersonalCard(
            title = title,
            favorites = favorites,
            detailTitle = detail,
            viewModel = vm,
            onOpenFromList = onOrigin,
            onTransfer = onFavorite,
            // One focus requester per home key, created on first use.
            focusRequester = requesters?.getOrPut(title.homeKey()) { FocusRequester() },
        )
    }
}
