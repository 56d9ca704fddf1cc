/*
 * Serializable answer to a hand-off intent: ACCEPTED or REJECTED, with an optional short reason.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HandoffAckRequest(
    val status: String,
    val reason: String? = null,
)
