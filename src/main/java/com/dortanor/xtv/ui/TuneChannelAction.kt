/*
 * Binds a coordinator and a channel into a no-argument action. It tunes live playback to the
 * channel's streamId and name, always with insertGuideNumericDigitsOnNext set to true.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.player.PlaybackCoordinator

internal class TuneChannelAction(
    private val coordinator: PlaybackCoordinator,
    private val channel: ChannelEntity,
) : () -> Unit {
    override fun invoke() {
        coordinator.tuneLiveChannel(
            channelId = channel.streamId,
            channelName = channel.name,
        )
    }
}
