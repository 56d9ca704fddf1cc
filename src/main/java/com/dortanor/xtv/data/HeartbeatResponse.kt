/*
 * Heartbeat reply whose fields all default, so missing JSON keys still decode.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val ok: Boolean = false,
    val serverTime: String? = null,
    val configVersion: Long = 0L,
)
