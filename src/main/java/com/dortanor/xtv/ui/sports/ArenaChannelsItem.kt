/*
 * Renders one channel row entry as a focusable TV card for a lazy list. The item's index picks the
 * channel from the captured list. The click and focus callbacks are wrapped per channel, and the
 * card width is derived from the available width.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.theme.xtvFocusBackground

private class ArenaChannelsItem(
    private val items: List<SportsHomeChannelDto>,
    private val onClick: (SportsHomeChannelDto) -> Unit,
    private val width: Float,
    private val onFocus: (SportsHomeChannelDto) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            val channel = items[index]
            val onChannelFocus = onFocus
            // The click wrapper is rebuilt only when the callback or the channel changes, so
            // recompositions reuse the same instance.
            val click: () -> Unit = remember(onClick, channel) { ArenaChannelClick(onClick, channel) }
            // Takes 22% of the width, clamped to 155–225 dp. For example, 1000 gives 220 dp, 500
            // gives 110 and is raised to 155, and 1200 gives 264 and is capped at 225.
            val channelWidth = (width * 0.22f).dp.coerceIn(155.dp, 225.dp)
            // The focus wrapper is keyed the same way as the click wrapper and is handed to
            // onFocusChanged on every focus state change.
            val channelFocus = remember(onChannelFocus, channel) { ArenaChannelFocus(onChannelFocus, channel) }
            Card(
                onClick = click,
                modifier = Modifier
                    .width(channelWidth)
                    .height(80.dp)
                    .onFocusChanged(onFocusChanged = channelFocus),
                colors = CardDefaults.colors(
                    containerColor = panel,
                    focusedContainerColor = xtvFocusBackground,
                ),
                border = CardDefaults.border(
                    focusedBorder = Border(BorderStroke(2.dp, cyan), shape = RoundedCornerShape(10.dp)),
                ),
            ) {
                ArenaChannelCard(channel)
            }
        }
    }
