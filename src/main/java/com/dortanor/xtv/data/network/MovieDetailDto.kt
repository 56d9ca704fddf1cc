/*
 * Holds one movie's details as a kotlinx.serialization data class, so a decoded payload maps
 * directly onto these fields.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Only id and name are required. Every other field has a default, so decoding still succeeds when
 * a key is absent, and the field falls back to null, an empty list, "provider", false or "mp4".
 */
@Serializable
data class MovieDetailDto(
    val id: String,
    val name: String,
    val sourceTitle: String? = null,
    val quality: String? = null,
    val languages: List<String> = emptyList(),
    val edition: String? = null,
    val categoryId: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val genres: List<String> = emptyList(),
    val durationSeconds: Int? = null,
    val rating: Double? = null,
    val icon: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val tagline: String? = null,
    val year: Int? = null,
    val tmdbId: String? = null,
    val imdbId: String? = null,
    val originalTitle: String? = null,
    val releaseDate: String? = null,
    val trailerKey: String? = null,
    val metadataState: String? = null,
    val metadataSource: String = "provider",
    val tmdbConfigured: Boolean = false,
    val extension: String = "mp4"
)
