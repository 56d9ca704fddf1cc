/*
 * Click action for a channel item that compares stream IDs to decide whether the press repeats the
 * current channel or switches to a new one.
 */
package com.dortanor.xtv.ui

internal class ChannelPlayAction(
    private val channel: com.dortanor.xtv.data.local.ChannelEntity,
    private val coordinator: com.dortanor.xtv.player.PlaybackCoordinator,
    private val playingChannel: androidx.compose.runtime.MutableState<com.dortanor.xtv.data.local.ChannelEntity>
) : () -> Unit {
    override fun invoke() {
        // A matching stream ID expands the playing channel to fullscreen. Otherwise the playing
        // state is updated before the channel is tuned without a fullscreen request.
        if (playingChannel.value.streamId == channel.streamId) {
            coordinator.expandLiveToFullscreen()
        } else {
            playingChannel.value = channel
            coordinator.tuneLiveChannel(
                channelId = channel.streamId,
                channelName = channel.name,
                enterFullscreen = false,
                origin = "LIVE"
            )
        }
    }
}
