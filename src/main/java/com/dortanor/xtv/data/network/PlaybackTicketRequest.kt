/*
 * Kotlinx-serializable payload pairing a required content id with optional stream, episode,
 * channel and series ids, an extension and a capability snapshot.
 */
package com.dortanor.xtv.data.network

import com.dortanor.xtv.performance.PlaybackCapabilitySnapshot
import kotlinx.serialization.Serializable

/**
 * Properties left at their defaults are omitted from the encoded output unless the Json instance
 * sets encodeDefaults.
 */
@Serializable
data class PlaybackTicketRequest(
    val contentId: String,
    val streamId: String? = null,
    val episodeId: String? = null,
    val canonicalChannelId: String? = null,
    val seriesId: String? = null,
    val extension: String = "ts",
    val playbackProfile: PlaybackCapabilitySnapshot? = null
)
