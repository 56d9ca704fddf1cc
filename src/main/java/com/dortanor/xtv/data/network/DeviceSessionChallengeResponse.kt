/*
 * Serializable session challenge; a missing expiresAt decodes as null by default.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionChallengeResponse(
    val challenge: String,
    val expiresAt: String? = null,
)
