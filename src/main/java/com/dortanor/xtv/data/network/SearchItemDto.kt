package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/** Search hit. */
@Serializable
data class SearchItemDto(
    val id: String,
    val kind: String,
    val title: String,
    val poster: String? = null,
    val categoryId: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val sourceKind: String? = null,
)
