/*
 * Serializable payload identifying a canonical live channel; extension and playback capability
 * snapshot are optional and default to null.
 */
package com.dortanor.xtv.data.network

import com.dortanor.xtv.performance.PlaybackCapabilitySnapshot
import kotlinx.serialization.Serializable

@Serializable
data class CanonicalLiveCandidateRequest(
    val canonicalChannelId: String,
    val extension: String? = null,
    val playbackProfile: PlaybackCapabilitySnapshot? = null,
)
