/*
 * Decoded pairing status; missing fields default to PENDING with no challenge.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairingStatusResponseDto(
    val status: String = "PENDING",
    val challenge: String? = null,
)
