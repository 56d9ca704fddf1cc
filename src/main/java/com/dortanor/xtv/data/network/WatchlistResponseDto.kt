/*
 * Serializable watchlist response whose items list decodes as empty when the field is absent.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class WatchlistResponseDto(
    val items: List<WatchlistItemDto> = emptyList(),
)
