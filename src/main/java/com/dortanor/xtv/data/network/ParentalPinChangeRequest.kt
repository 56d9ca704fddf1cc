/*
 * Serializable pair of old and new PIN strings, both required since neither has a default.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentalPinChangeRequest(
    val oldPin: String,
    val newPin: String
)
