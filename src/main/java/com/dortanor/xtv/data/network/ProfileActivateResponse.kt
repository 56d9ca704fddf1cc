/*
 * Decoded reply to a profile activation request; missing fields default to null, and active to
 * true.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileActivateResponse(
    val profileId: String? = null,
    val active: Boolean = true,
    val profile: ProfileDto? = null
)
