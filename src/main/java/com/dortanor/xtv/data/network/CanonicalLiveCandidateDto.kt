/*
 * Describes one live playback candidate decoded with kotlinx.serialization, where only playbackUrl
 * must be present.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, for example a 300-second expiry, one source, no fallback
 * and health 1.0.
 */
@Serializable
data class CanonicalLiveCandidateDto(
    val contentId: String = "",
    val playbackUrl: String,
    val expiresInSeconds: Int = 300,
    val providerKey: String? = null,
    val feedbackToken: String? = null,
    val sourceCount: Int = 1,
    val fallbackAvailable: Boolean = false,
    val healthScore: Double = 1.0,
)
