/*
 * Serializable shape of a collection-titles response: identifiers, kind, pagination details and
 * the listed title items.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CollectionTitlesResponseDto(
    val collectionId: String,
    val displayName: String,
    val kind: String,
    val pagination: CollectionPaginationDto,
    val items: List<CollectionTitleDto>
)
