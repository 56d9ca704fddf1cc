/*
 * Serializable season holding its number and episodes; a missing episodes field decodes as an
 * empty list.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SeriesSeasonDto(
    val seasonNumber: Int,
    val episodes: List<EpisodeDto> = emptyList(),
)
