/*
 * Renders a titled horizontal row of channel cards for the first four demo channels, with no
 * program data and a fixed progress of 0.58. Choosing a card passes the channel's key and name to
 * the shared PlaybackCoordinator, which handles playback.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import com.dortanor.xtv.player.PlaybackCoordinator

@Composable
internal fun DemoFavoriteChannelsSection(coordinator: PlaybackCoordinator) {
    DemoSectionTitle("Canales Favoritos")
    TvLazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        // If the catalog has fewer than four channels, take(4) returns them all without error and
        // the row is shorter.
        val favoriteChannels = DemoCatalog.channels.take(4)
        items(favoriteChannels) { channel ->
            StreamingChannelCard(
                channel = channel,
                programNow = null,
                programNext = null,
                epgNowTimeLabel =
                    com.dortanor.xtv.data.MockChannelListing
                        .stableId(channel.key),
                progress = 0.58f,
                onClick = { coordinator.playChannel(channel.key, channel.name) },
            )
        }
    }
}
