/*
 * Serializable handoff request naming a catalog item and playback position; series, episode and
 * target fields may be null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HandoffSendRequest(
    val catalog: String,
    val contentId: String,
    val positionMs: Long = 0L,
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val targetDeviceId: String? = null,
)
