/*
 * Serializable hero artwork of a live event: the image URL, how it was made (artworkKind, e.g.
 * VERIFIED_EVENT_IMAGE or XTV_COMPOSITION) and when it expires. Every field defaults.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LiveEventHeroDto(
    val eventId: String = "",
    val title: String = "",
    val imageUrl: String = "",
    val artworkKind: String? = null,
    val expiresAt: String = "",
)
