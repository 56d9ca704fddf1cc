/*
 * Key handler for the EPG content area that moves focus to another zone on directional key
 * presses. Left always goes to the category list. Down goes to the channel list when there are
 * channels and otherwise falls back to categories. All the state it needs is captured at
 * construction, so it reflects the composition that built it.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/**
 * channelsCount and channelAnchorIndex are fixed values, so the handler has to be rebuilt to see a
 * new channel count or anchor.
 */
internal class EpgScreenContentKeyHandler(
    private val channelsCount: Int,
    private val scope: CoroutineScope,
    private val categoriesScroll: LazyListState,
    private val selectedMenuIndex: Int,
    private val categoryTarget: FocusRequester,
    private val zoneState: MutableState<String>,
    private val channelAnchorIndex: Int?,
    private val categoryId: String,
    private val showEventFilters: Boolean,
    private val filterTarget: FocusRequester,
    private val channelsScroll: LazyListState,
    private val channelTarget: FocusRequester,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val handled: Boolean
        // Only KeyDown is acted on, so the matching KeyUp falls through and returns false.
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionLeft) {
            toCategories(this.scope, this.categoriesScroll, this.selectedMenuIndex, this.categoryTarget, this.zoneState)
            handled = true
        } else if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionDown) {
            // Example: with channelsCount 0, pressing Down has no channel to land on, so focus
            // goes to the categories instead.
            if (this.channelsCount > 0) {
                toChannels(
                    this.channelAnchorIndex,
                    this.categoryId,
                    this.showEventFilters,
                    this.filterTarget,
                    this.scope,
                    this.zoneState,
                    this.channelsScroll,
                    this.channelTarget,
                )
            } else {
                toCategories(this.scope, this.categoriesScroll, this.selectedMenuIndex, this.categoryTarget, this.zoneState)
            }

            // Down is reported as handled in both branches.
            handled = true
        } else {
            // Any other key or event type returns false, leaving the event to other handlers.
            handled = false
        }

        return handled
    }
}
