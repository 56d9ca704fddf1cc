/*
 * Holds the decoded reply to a device-code request; each field has a default, so JSON that leaves
 * out a key still decodes.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

/**
 * When a key is absent, status becomes "pending", pollIntervalSeconds becomes 5, and every other
 * field becomes null.
 */
@Serializable
data class DeviceCodeResponse(
    val status: String = "pending",
    val deviceCode: String? = null,
    val expiresAt: String? = null,
    val pollIntervalSeconds: Int = 5,
    val xcUrl: String? = null,
    val token: String? = null,
    val deviceToken: String? = null,
    val jwt: String? = null,
    val error: String? = null
)
