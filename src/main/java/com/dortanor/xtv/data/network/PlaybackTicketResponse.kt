/*
 * Serializable playback ticket in which only playbackUrl is required; all other fields default
 * when absent.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackTicketResponse(
    val contentId: String = "",
    val playbackUrl: String,
    val expiresInSeconds: Int = 300,
    val providerKey: String? = null,
    val feedbackToken: String? = null,
)
