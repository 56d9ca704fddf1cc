/*
 * Serializable live-sections response whose defaults let missing JSON keys decode as version "1",
 * zero channels and an empty section list.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalLiveSectionsResponseDto(
    val taxonomyVersion: String = "1",
    val totalCanonicalChannels: Int = 0,
    val sections: List<CanonicalLiveSectionDto> = emptyList()
)
