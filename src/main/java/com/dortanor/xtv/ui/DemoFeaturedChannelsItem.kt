/*
 * Builds the featured live-channels section: a section title with a label, then a horizontal TV
 * lazy row of wide cards for at most the first six channels of DemoCatalog. Index-based key and
 * content-type wrappers read the same sliced list, so keys follow each channel's streamId. Each
 * card looks up the channel's EPG entry by streamId. With no entry, the subtitle falls back to a
 * fixed text and progress is null. The coordinator is held only so each card's click action can
 * receive it along with its channel.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvWideCard
import com.dortanor.xtv.ui.components.XtvSectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import com.dortanor.xtv.player.PlaybackCoordinator
import androidx.compose.foundation.layout.PaddingValues

/**
 * Holds the item content of the featured-channels row; invoke draws it inside a lazy-list item.
 */
internal class DemoFeaturedChannelsItem(
    private val coordinator: PlaybackCoordinator,
) {
    @Composable
    fun invoke(scope: TvLazyListItemScope) {
        // Column stacks the title above the row. The row's end padding of 24dp leaves room after
        // the last card when scrolled to the end.
        return Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                XtvSectionTitle(
                    title = "Canales en Vivo Destacados",
                    count = "10 CANALES EN DIRECTO",
                )
                TvLazyRow(
                    contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 24.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(space = 18.dp),
                    content = {
                        val items = DemoCatalog.channels.take(6)
                        items(items, key = { it.streamId }) { channel ->
                            val epg = DemoCatalog.channelEpg[channel.streamId]
                            XtvWideCard(
                                title = channel.name,
                                subtitle = epg?.title ?: "Transmisión en directo",
                                gradientIndex = channel.streamId.hashCode().ushr(bitCount = 1),
                                progress = epg?.progress,
                                badge = "EN VIVO",
                                onClick = { coordinator.tuneLiveChannel(channel.streamId, channel.name) },
                            )
                        }
                    },
                )
            },
        )
    }
}
