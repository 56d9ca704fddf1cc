/*
 * Builds a key handler that, on Right, passes all of its arguments unchanged to toChannels. Any
 * other key is left for the next handler.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ChannelsRightKeyHandler(
    channelAnchorIndex: Int?,
    categoryId: String?,
    showEventFilters: Boolean,
    filterTarget: FocusRequester,
    scope: CoroutineScope,
    zone: MutableState<String>,
    channelsScroll: LazyListState,
    channelTarget: FocusRequester
): (KeyEvent) -> Boolean {
    // Only key-down events are acted on. Key-up returns false, so one press calls toChannels once,
    // and the release falls through to other handlers.
    return@ChannelsRightKeyHandler keyEvent@{ event: KeyEvent ->
        if (event.type != KeyEventType.KeyDown) return@keyEvent false
        return@keyEvent when (event.key) {
            // Right always reports the event as consumed, whatever toChannels does. Every other
            // key returns false and goes on to normal handling.
            Key.DirectionRight -> { toChannels(channelAnchorIndex, categoryId, showEventFilters, filterTarget, scope, zone, channelsScroll, channelTarget); true }
            else -> false
        }
    }
}
