/*
 * Holds one series' detail record as decoded by kotlinx.serialization: identifiers, descriptive
 * text, artwork, ratings, external ids, metadata status and a nested list of seasons.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Only id and name must be present in the input; any other absent key takes its default, so a
 * missing seasons list decodes as empty and metadataSource as provider.
 */
@Serializable
data class SeriesDetailDto(
    val id: String,
    val name: String,
    val sourceTitle: String? = null,
    val quality: String? = null,
    val languages: List<String> = emptyList(),
    val edition: String? = null,
    val plot: String? = null,
    val cover: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val tagline: String? = null,
    val year: Int? = null,
    val tmdbId: String? = null,
    val imdbId: String? = null,
    val originalTitle: String? = null,
    val releaseDate: String? = null,
    val trailerKey: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val metadataState: String? = null,
    val metadataSource: String = "provider",
    val tmdbConfigured: Boolean = false,
    val seasons: List<SeriesSeasonDto> = emptyList(),
)
