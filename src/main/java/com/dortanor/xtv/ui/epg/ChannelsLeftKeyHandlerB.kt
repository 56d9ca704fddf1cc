/*
 * Same behaviour as ChannelsLeftKeyHandler: a Left key-down sends the stored anchor index,
 * category, filter flag, focus requesters, scope, zone and scroll state to toChannels and returns
 * true. Everything else returns false. Because all values are captured at construction, a handler
 * built before the state changes passes the older values.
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

/** ← vuelve a la columna de canales. */
private class ChannelsLeftKeyHandlerB(
    private val channelAnchorIndex: Int?,
    private val categoryId: String?,
    private val showEventFilters: Boolean,
    private val filterTarget: FocusRequester,
    private val scope: CoroutineScope,
    private val zone: MutableState<String>,
    private val channelsScroll: LazyListState,
    private val channelTarget: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(
        event: KeyEvent,
    ): Boolean {
        // Filtering on KeyDown keeps the Left key-up from triggering a second call to toChannels
        // for the same press.
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
            toChannels(
                channelAnchorIndex,
                categoryId,
                showEventFilters,
                filterTarget,
                scope,
                zone,
                channelsScroll,
                channelTarget,
            )
            // True marks the Left press as consumed for the caller.
            return true
        }
        // Other keys are left unconsumed.
        return false
    }
}
