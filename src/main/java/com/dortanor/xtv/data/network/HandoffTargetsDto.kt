/*
 * Serializable pair of an optional direction and a list of handoff targets.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode as a null direction and empty items.
 */
@Serializable
data class HandoffTargetsDto(
    val direction: String? = null,
    val items: List<HandoffTargetDto> = emptyList(),
)
