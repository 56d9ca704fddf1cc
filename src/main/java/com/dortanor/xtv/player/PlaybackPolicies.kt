/*
 * Picks the neighbouring live channel for zapping, wrapping at both ends.
 */
package com.dortanor.xtv.player

import com.dortanor.xtv.data.local.ChannelEntity

const val ZAPPING_DEBOUNCE_MS = 80L

fun liveZapTarget(channels: List<ChannelEntity>, currentChannelId: String?, direction: Int): ChannelEntity? {
    if (channels.isEmpty()) return null
    val currentIndex = channels.indexOfFirst { it.streamId == currentChannelId }
    // Up from the last or an unknown channel goes to index 0; down from the first or an unknown
    // one goes to the last.
    val base = when {
        direction >= 0 && currentIndex >= 0 && currentIndex != channels.lastIndex -> currentIndex + 1
        direction >= 0 -> 0
        currentIndex <= 0 -> channels.lastIndex
        else -> currentIndex - 1
    }
    return channels[base]
}
