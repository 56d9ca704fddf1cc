/*
 * Serializable holder of a device's id, access and refresh tokens, and expiry string.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionResponse(
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String
)
