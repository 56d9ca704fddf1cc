/*
 * Serializable two-string body carrying an installation id and a challenge signature.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairingExchangeRequestDto(
    val installationId: String,
    val challengeSignature: String
)
