/*
 * Serializable reply to a hand-off ack; every field defaults, so an empty object decodes.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HandoffAckDto(
    val id: String? = null,
    val status: String? = null,
)
