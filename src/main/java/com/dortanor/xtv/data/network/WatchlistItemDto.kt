/*
 * Serializable watchlist entry that identifies one content item by catalog and content id.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class WatchlistItemDto(
    val catalog: String,
    val contentId: String,
)
