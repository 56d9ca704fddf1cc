/*
 * Serializable episode record. Absent fields decode as episode 0, extension mp4, and null
 * duration, plot and still.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeDto(
    val id: String,
    val episodeNumber: Int = 0,
    val title: String,
    val extension: String = "mp4",
    val durationSeconds: Int? = null,
    val plot: String? = null,
    val still: String? = null,
)
