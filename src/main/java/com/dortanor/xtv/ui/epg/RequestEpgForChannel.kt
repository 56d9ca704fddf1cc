/*
 * Asks for a channel's EPG by passing its stream id to the callback.
 */
package com.dortanor.xtv.ui.epg

import com.dortanor.xtv.data.local.ChannelEntity

/** Pide la EPG del canal indicado. */
internal suspend fun requestEpgForChannel(
    channel: ChannelEntity,
    onEpgNeeded: (String) -> Unit,
) {
    onEpgNeeded(channel.streamId)
}
