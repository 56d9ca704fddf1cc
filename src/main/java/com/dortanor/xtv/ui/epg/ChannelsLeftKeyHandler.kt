/*
 * Key handler that, on a Left key-down, passes all eight captured values in a fixed order to
 * toChannels and reports the event as consumed. Any other key, and the key-up of Left, returns
 * false so the event is left for other handlers. The fields are fixed when the handler is built,
 * so it uses the values from that moment.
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
private class ChannelsLeftKeyHandler(
    private val channelAnchorIndex: Int?,
    private val categoryId: String?,
    private val showEventFilters: Boolean,
    private val filterTarget: FocusRequester,
    private val scope: CoroutineScope,
    private val zone: MutableState<String>,
    private val channelsScroll: LazyListState,
    private val channelTarget: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Both conditions are needed: matching only the key would also react to the Left key-up
        // and call toChannels twice for one press.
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
            // True tells the caller this event was handled.
            return true
        }
        // Unhandled keys return false so they continue on to other handlers.
        return false
    }
}
