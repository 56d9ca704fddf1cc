/*
 * Holds a live event's detail payload, decoded from JSON by kotlinx.serialization.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any field is absent.
 */
@Serializable
data class LiveEventDetailDto(
    val schemaVersion: String = "",
    val serverTimeUtc: String = "",
    val displayTimezone: String = "America/Mexico_City",
    val event: LiveEventDto = LiveEventDto()
)
