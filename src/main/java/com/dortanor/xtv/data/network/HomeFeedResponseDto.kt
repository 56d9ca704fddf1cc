/*
 * Describes the JSON shape of a home feed response, pairing feed metadata with its rows, for
 * decoding through kotlinx.serialization.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with empty strings,
 * false or empty collections in its place.
 */
@Serializable
data class HomeFeedResponseDto(
    @SerialName("schemaVersion") val schemaVersion: String = "",
    @SerialName("generatedAt") val generatedAt: String = "",
    @SerialName("expiresAt") val expiresAt: String = "",
    @SerialName("stale") val stale: Boolean = false,
    @SerialName("engine") val engine: String = "",
    @SerialName("sourceState") val sourceState: Map<String, String> = emptyMap(),
    @SerialName("rows") val rows: List<HomeFeedRowDto> = emptyList(),
)
