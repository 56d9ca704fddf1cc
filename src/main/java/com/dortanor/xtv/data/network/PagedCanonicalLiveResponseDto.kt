/*
 * Decodes one page of canonical live channels, plus paging counters and response metadata.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, only items is required; any missing field falls back to its default.
 */
@Serializable
data class PagedCanonicalLiveResponseDto(
    val items: List<CanonicalLiveChannelDto>,
    val page: Int = 1,
    val limit: Int = 30,
    val total: Int = 0,
    val totalPages: Int = 0,
    val hasMore: Boolean = false,
    val generatedAt: String = "",
    val taxonomyVersion: String = ""
)
