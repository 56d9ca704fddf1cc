/*
 * Serializable active-profile payload; missing JSON keys decode to null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ActiveProfileResponse(
    val profile: ProfileDto? = null,
    val sessionExpiresAt: String? = null,
)
