/*
 * Serializable reply giving a device code, its expiry as text, a challenge and a poll interval in
 * seconds.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCodeInitResponse(
    val deviceCode: String,
    val expiresAt: String,
    val pollIntervalSeconds: Int,
    val challenge: String
)
