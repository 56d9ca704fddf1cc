package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * DTO handoff yang dapat diserialisasi.
 */
@Serializable
data class HandoffIntentDto(
    val id: String,
    val catalog: String,
    val contentId: String,
    val positionMs: Long = 0,
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val profileId: String? = null,
    val profileName: String? = null,
    val profilePinRequired: Boolean = false,
    val direction: String = "TO_TV",
    val sourceDeviceId: String? = null,
    val createdAt: Long = 0,
    val expiresAt: Long = 0,
)
