package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Collection summary as received from the network.
 */
@Serializable
data class CollectionSummaryDto(
    val collectionId: String,
    val displayName: String,
    val kind: String,
    val type: String = "PLATFORM",
    val sourceCategoryIds: List<String> = emptyList(),
    val titleCount: Int = 0,
    val artworkUrl: String? = null,
)
