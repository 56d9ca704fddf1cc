/*
 * Serializable batch of telemetry events; events has no default, so decoding requires it.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryBatchDto(
    val events: List<TelemetryEventDto>,
)
