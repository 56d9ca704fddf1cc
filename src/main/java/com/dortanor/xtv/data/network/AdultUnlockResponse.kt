/*
 * Serializable token reply; expiresInSeconds defaults to 900 when the key is absent.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AdultUnlockResponse(
    val token: String,
    val expiresInSeconds: Long = 900,
)
