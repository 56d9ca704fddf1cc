/*
 * Holds one series catalog entry decoded by kotlinx.serialization, where only id and name must be
 * present in the input.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take their defaults, null or an empty languages list.
 */
@Serializable
data class SeriesCatalogDto(
    val id: String,
    val name: String,
    val sourceTitle: String? = null,
    val quality: String? = null,
    val languages: List<String> = emptyList(),
    val edition: String? = null,
    val categoryId: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val rating: Double? = null,
    val year: Int? = null,
    val tmdbId: String? = null,
)
