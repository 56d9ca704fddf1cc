/*
 * One playback request; each instance gets fresh random request and session ids unless given, and
 * copies keep them.
 */
package com.dortanor.xtv.player

import java.util.UUID

data class PlaybackRequest(
    val requestId: String = UUID.randomUUID().toString(),
    val playbackSessionId: String = UUID.randomUUID().toString(),
    val contentId: String,
    val contentType: ContentDomain,
    val originSurface: String = "HOME",
    val targetMode: PlaybackMode = PlaybackMode.FULLSCREEN,
    val streamUrl: String,
    val title: String,
    val subtitle: String? = null,
    val startPositionMs: Long = 0
)
