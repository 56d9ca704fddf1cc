/*
 * Renders one event card for a lazy list, choosing the event by index and sizing the card from the
 * viewport width.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.network.SportsEventDto

internal class ArenaEventsItem(
    private val items: List<SportsEventDto>,
    private val viewportWidth: Float,
    private val openEvent: (SportsEventDto) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            val event = items[index]
            ArenaEventCard(
                dto = event,
                width = (viewportWidth * 0.34f).dp.coerceIn(190.dp, 335.dp),
                onClick = remember(openEvent, event) { ArenaEventOpenAction(openEvent, event) },
            )
        }
    }
