/*
 * Holds one live event stream source as read from network data, with every field defaulted so that
 * input missing any key still decodes.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Absent fields take these defaults, so availabilityExpiresAt and contentMatch are never null and
 * available is false unless set.
 */
@Serializable
data class LiveEventSourceDto(
    val streamId: String = "",
    val name: String = "",
    val originalCategoryId: String? = null,
    val language: String? = null,
    val feed: String? = null,
    val available: Boolean = false,
    val availabilityExpiresAt: String = "",
    val contentMatch: String = "UNKNOWN",
    val channelLogoUrl: String? = null,
    val broadcasterName: String? = null,
    val broadcastCountry: String? = null,
    val qualityClaimed: String? = null,
)
