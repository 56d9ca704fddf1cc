package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/** Pagination metadata for collection responses. */
@Serializable data class CollectionPaginationDto(
    val page: Int, val limit: Int, val total: Int, val totalPages: Int, val hasMore: Boolean,
)
