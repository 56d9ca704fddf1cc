/*
 * Serializable pairing of a device code with its signature string.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenRequest(
    val deviceCode: String,
    val signature: String
)
