/*
 * Serializable request body sending a PIN; purpose defaults to profile entry, while profile and
 * target stay optional.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentalUnlockRequest(
    val pin: String,
    val purpose: String = "PROFILE_ENTRY",
    val profileId: String? = null,
    val target: ParentalTargetDto? = null
)
