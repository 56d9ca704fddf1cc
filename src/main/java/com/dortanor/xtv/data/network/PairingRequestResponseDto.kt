/*
 * Decoded pairing-request reply; QR link and expiry may be absent, and polling defaults to five
 * seconds.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequestResponseDto(
    val pairingId: String,
    val code: String,
    val qrUrl: String? = null,
    val expiresAt: String? = null,
    val pollIntervalSeconds: Int = 5,
)
