/*
 * Renders the personal-section card at one grid index by handing that title to PersonalCard along
 * with the current favorites and the open detail title. User actions leave through shared
 * MutableState. Opening from the list records the origin and keeps the detail from disappearing. A
 * favourite toggle goes through changeFavorite with the section name and the entries and channels
 * this instance was built with.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.home.homeKey

internal class SectionCardContent(
    private val items: List<Title>,
    private val viewModel: MyXtvViewModel,
    private val section: String,
    private val entries: List<Title>,
    private val channels: List<Title>,
    private val cardFocus: MutableMap<String, FocusRequester>,
    private val favoritesState: State<List<Title>>,
    private val detailState: State<Title?>,
    private val originState: MutableState<Rect>,
    private val detailCanDisappearState: MutableState<Boolean>,
    private val transferState: MutableState<Triple<String, String, String?>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        PersonalCard(
            title = items[index],
            favorites = favoritesState.value,
            detailTitle = detailState.value,
            viewModel = viewModel,
            onOpenFromList = { originState.value = it; detailCanDisappearState.value = false },
            onTransfer = { title -> changeFavorite(section, entries, channels, viewModel, transferState, title) },
            focusRequester = cardFocus.getOrPut(items[index].homeKey()) { FocusRequester() },
        )
    }
}
