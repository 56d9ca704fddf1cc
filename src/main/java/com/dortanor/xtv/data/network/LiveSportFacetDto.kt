/*
 * Serializable sport facet; absent keys decode to empty strings, a zero count and a null parentId.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LiveSportFacetDto(
    val id: String = "",
    val count: Int = 0,
    val name: String = "",
    val parentId: String? = null,
)
