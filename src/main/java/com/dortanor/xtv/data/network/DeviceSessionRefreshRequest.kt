/*
 * Serializable request body whose only field is the refresh token.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionRefreshRequest(
    val refreshToken: String
)
