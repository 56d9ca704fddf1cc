/*
 * Serializable holder for a list of continuity items with three accompanying fields.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so omitted fields decode to empty, zero or null.
 */
@Serializable
data class ContinuityListDto(
    val items: List<ContinuityItemDto> = emptyList(),
    val pageSize: Int = 0,
    val payloadClass: String? = null,
    val contract: Int = 0,
)
