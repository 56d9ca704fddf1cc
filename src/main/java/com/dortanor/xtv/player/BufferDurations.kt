/*
 * Buffer thresholds in milliseconds, tagged with their profile.
 */
package com.dortanor.xtv.player

data class BufferDurations(
    val profile: BufferProfile,
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int
)
