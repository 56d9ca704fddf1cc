/*
 * Serializable request body that carries a single PIN string.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AdultUnlockRequest(val pin: String)
