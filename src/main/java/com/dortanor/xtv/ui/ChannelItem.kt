/*
 * Draws the channel card for one lazy-list index, taking the channel from items; a click tunes
 * that stream with autoplay through the shared PlaybackCoordinator.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvWideCard
import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.player.PlaybackCoordinator

private class ChannelItem(
    private val items: List<ChannelEntity>,
    private val coordinator: PlaybackCoordinator,
) : @Composable (TvLazyListItemScope, Int) -> Unit {
    @Composable
    override fun invoke(card: TvLazyListItemScope, index: Int) {
        val channel = items[index]
        // The seed is the stream id hash with the sign bit cleared by ushr(1), so it is never
        // negative.
        XtvWideCard(
            title = channel.name,
            subtitle = "Transmisión HD",
            gradientIndex = channel.streamId.hashCode().ushr(1),
            badge = "FAVORITO",
            onClick = { coordinator.tuneLiveChannel(channel.streamId, channel.name) },
        )
    }
}
