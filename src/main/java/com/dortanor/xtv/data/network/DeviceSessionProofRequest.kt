/*
 * Serializable request carrying installation ID, device class, a challenge and a signature.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionProofRequest(
    val installationId: String,
    val deviceClass: String,
    val challenge: String,
    val signature: String,
)
