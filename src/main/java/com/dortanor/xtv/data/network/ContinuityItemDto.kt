/*
 * Serializable continuity entry of the active profile: position and duration in milliseconds, the
 * completed flag, series placement for episodes and the server's updatedAt timestamp.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ContinuityItemDto(
    val catalog: String,
    val contentId: String,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val completed: Boolean = false,
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val updatedAt: String? = null,
)
