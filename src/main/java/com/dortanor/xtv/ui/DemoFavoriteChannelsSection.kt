/*
 * Renders a titled horizontal row of channel cards for the first four demo channels, with no
 * program data and a fixed progress of 0.58. Choosing a card passes the channel's stream id and
 * name to the shared PlaybackCoordinator, which tunes it.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvWideCard
import com.dortanor.xtv.ui.components.XtvSectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import com.dortanor.xtv.player.PlaybackCoordinator

@Composable
internal fun DemoFavoriteChannelsSection(coordinator: PlaybackCoordinator) {
    XtvSectionTitle("Canales Favoritos")
    TvLazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        // If the catalog has fewer than four channels, take(4) returns them all without error and
        // the row is shorter.
        val favoriteChannels = DemoCatalog.channels.take(4)
        items(favoriteChannels) { channel ->
            XtvWideCard(
                title = channel.name,
                subtitle = "Transmisión en directo",
                gradientIndex = channel.streamId.hashCode() ushr 1,
                progress = 0.58f,
                onClick = { coordinator.tuneLiveChannel(channel.streamId, channel.name) },
            )
        }
    }
}
