package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Wire-format envelope for paginated reads.
 */
@Serializable
data class PagedResponse<T>(
    val items: List<T>,
    /** Cursor for the next page, or null if there is none. */
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val total: Int? = null,
    val pageSize: Int? = null,
    val catalogVersion: String? = null,
    val contract: Int? = null
)
