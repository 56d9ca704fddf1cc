/*
 * Serializable holder for a single PIN string, required since it has no default value.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentalPinSetupRequest(
    val pin: String
)
