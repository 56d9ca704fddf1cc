/*
 * Serializable telemetry event: a name plus string key-value data, empty by default.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryEventDto(
    val event: String,
    val data: Map<String, String> = emptyMap(),
)
