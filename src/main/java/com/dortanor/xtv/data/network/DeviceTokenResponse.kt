/*
 * Serializable status holder; deviceBearer becomes null when missing from decoded input.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenResponse(
    val status: String,
    val deviceBearer: String? = null
)
