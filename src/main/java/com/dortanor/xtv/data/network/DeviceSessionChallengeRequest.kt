/*
 * Serializable request body whose only field is the installation ID.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionChallengeRequest(
    val installationId: String
)
