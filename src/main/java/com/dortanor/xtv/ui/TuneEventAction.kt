/*
 * Click action that tunes one sports event's live channel, using the event id as the channel id
 * and always requesting HDR.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.player.PlaybackCoordinator

internal class TuneEventAction(
    private val coordinator: PlaybackCoordinator,
    private val event: DemoSportsEvent,
) : (() -> Unit) {
    override fun invoke() {
        // The title joins the event and channel: for title "Final" on channel "TV1" it gives
        // "Final (TV1)".
        coordinator.tuneLiveChannel(
            channelId = event.id,
            channelName = "${event.title} (${event.channel})",
        )
    }
}
