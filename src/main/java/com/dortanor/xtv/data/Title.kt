/*
 * Holds one title's details in an immutable serializable record: display text, artwork and stream
 * addresses, playback format, people, genres, and optional identifiers and metadata status.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

/**
 * Only id and title have no defaults, so decoding fails when either is absent; any other missing
 * field takes its default, such as kind "movie", protocol "mp4", 0 for year and minutes, an empty
 * string or list, or null.
 */
@Serializable
data class Title(
    val id: String,
    val kind: String = "movie",
    val title: String,
    val tagline: String = "",
    val overview: String = "",
    val year: Int = 0,
    val rating: String = "",
    val minutes: Int = 0,
    val poster: String = "",
    val backdrop: String = "",
    val stream: String = "",
    val protocol: String = "mp4",
    val badge: String? = null,
    val sourceTitle: String? = null,
    val quality: String? = null,
    val languages: List<String> = emptyList(),
    val edition: String? = null,
    val cast: String = "",
    val director: String = "",
    val genres: List<String> = emptyList(),
    val tmdbId: String? = null,
    val imdbId: String? = null,
    val originalTitle: String? = null,
    val releaseDate: String? = null,
    val trailerKey: String? = null,
    val metadataSource: String? = null,
    val metadataState: String? = null,
)
