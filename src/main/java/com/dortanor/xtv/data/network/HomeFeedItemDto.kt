/*
 * Serializable item of a home feed row: id and kind (MOVIE, SERIES, LIVE), optional artwork, year
 * and rating, and the availability label of live items (e.g. HEALTHY). Every field defaults.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedItemDto(
    val id: String = "",
    val kind: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val available: String? = null,
)
