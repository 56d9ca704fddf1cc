/*
 * Serializable payload pairing a device ID with its PEM-encoded public key.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCodeInitRequest(
    val deviceId: String,
    val publicKeyPem: String
)
