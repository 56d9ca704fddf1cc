/*
 * Serializable record of an acceptance flag, an observation time string and a status; kotlinx
 * decoding requires all three fields.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProviderAccessReceipt(
    val accepted: Boolean,
    val observedAt: String,
    val status: String,
)
