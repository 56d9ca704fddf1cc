/*
 * Serializable lists of sport facets and moment strings, empty when absent.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LiveExperienceFacetsDto(
    val sports: List<LiveSportFacetDto> = emptyList(),
    val moments: List<String> = emptyList(),
)
