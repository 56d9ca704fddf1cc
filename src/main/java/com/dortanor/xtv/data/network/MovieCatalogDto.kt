/*
 * Holds one movie catalog entry decoded by kotlinx.serialization, where only id and name must be
 * present.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to null, an empty list, or mp4 for extension.
 */
@Serializable
data class MovieCatalogDto(
    val id: String,
    val name: String,
    val sourceTitle: String? = null,
    val quality: String? = null,
    val languages: List<String> = emptyList(),
    val edition: String? = null,
    val categoryId: String? = null,
    val icon: String? = null,
    val extension: String = "mp4",
    val rating: Double? = null,
    val year: Int? = null,
    val tmdbId: String? = null
)
