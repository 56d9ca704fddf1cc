/*
 * Describes one collection title as decoded from serialized network data.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent, but decoding fails without id, name or kind.
 */
@Serializable
data class CollectionTitleDto(
    val id: String,
    val name: String,
    val kind: String,
    val icon: String? = null,
    val rating: Double? = null,
    val year: Int? = null,
    val sourceCategoryId: String? = null,
)
