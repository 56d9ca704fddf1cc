/*
 * Holds an optional token, device id and expiry string; decoding allows any to be absent.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceResponse(
    val token: String? = null,
    val deviceId: String? = null,
    val expiresAt: String? = null
)
