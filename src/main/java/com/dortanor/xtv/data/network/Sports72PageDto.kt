/*
 * Holds one decoded page of sports events with its cursor and schema fields.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode without error.
 */
@Serializable
data class Sports72PageDto(
    val schemaVersion: String = "",
    val generation: String = "",
    val nextCursor: String? = null,
    val events: List<Sports72EventDto> = emptyList(),
)
