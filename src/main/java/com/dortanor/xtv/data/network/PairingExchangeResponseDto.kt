/*
 * Body of the pairing exchange reply; every field defaults to null, so missing JSON keys still
 * decode.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairingExchangeResponseDto(
    val deviceId: String? = null,
    val accessToken: String? = null,
    val deviceBearer: String? = null,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
    val expiresInSeconds: Long? = null,
)
