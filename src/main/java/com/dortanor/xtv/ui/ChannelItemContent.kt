/*
 * Renders one live channel as a wide card: it finds the channel by index, shows its EPG title from
 * DemoCatalog or a fixed fallback, and tunes the channel through the PlaybackCoordinator on click.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvWideCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.player.PlaybackCoordinator

/**
 * Ítem de lista de canales en vivo con EPG.
 */
class ChannelItemContent(
    private val items: List<ChannelEntity>,
    private val coordinator: PlaybackCoordinator,
) {
    @Composable
    fun TvLazyListItemScope.Content(index: Int) {
        val channel = items[index]
        val epg = DemoCatalog.channelEpg[channel.streamId]
        // ushr(1) clears the sign bit, so gradientIndex is never negative; for example, a hash of -2
        // becomes 2147483647.
        XtvWideCard(
            title = channel.name,
            subtitle = epg?.title ?: "Deportes 24 Horas",
            gradientIndex = channel.streamId.hashCode().ushr(1),
            onClick = remember(coordinator, channel) {
                {
                    coordinator.tuneLiveChannel(
                        channelId = channel.streamId,
                        channelName = channel.name,
                    )
                }
            },
            badge = "DEPORTES",
        )
    }
}
