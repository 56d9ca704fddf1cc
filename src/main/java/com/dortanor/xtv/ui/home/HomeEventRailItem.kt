/*
 * Renders one event card of a rail. Item takes the event at index from items, finds its channel
 * with homeEventChannel, and passes both to HomeEventCard with the stored width, motion flag and
 * callbacks.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto

private class HomeEventRailItem(
    private val items: List<SportsEventDto>,
    private val channels: List<SportsHomeChannelDto>,
    private val width: Dp,
    private val reduced: Boolean,
    private val tracked: (String) -> Modifier,
    private val onSelect: (SportsEventDto) -> Unit,
    private val onContext: (SportsEventDto) -> Unit,
    ) {
        @Composable
        fun LazyItemScope.Item(index: Int) {
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val event = items[index]
            val channel = homeEventChannel(event, channels)
            // The tracking key is "events|" plus eventId. The click lambdas are remembered per
            // callback and event, so recomposition reuses them.
            HomeEventCard(
                event = event,
                channel = channel,
                width = width,
                reduced = reduced,
                modifier = tracked("events|${event.eventId}"),
                onSelect = remember(onSelect, event) { { onSelect(event) } },
                onContext = remember(onContext, event) { { onContext(event) } },
            )
        }
    }
