/*
 * Holds a decoded search response with its query, schema version, generation time, per-source
 * states and result items.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON that omits partial, sourceState or items still decode.
 */
@Serializable
data class SearchResponseDto(
    val schemaVersion: String,
    val query: String,
    val generatedAt: String,
    val partial: Boolean = false,
    val sourceState: Map<String, String> = emptyMap(),
    val items: List<SearchItemDto> = emptyList(),
)
