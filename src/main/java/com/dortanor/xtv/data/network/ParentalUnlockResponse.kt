/*
 * Serializable unlock reply; the grant may arrive under any of three nullable names.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentalUnlockResponse(
    val grant: String? = null,
    val entryGrant: String? = null,
    val token: String? = null
) {
    /**
     * Prefers entryGrant, then grant, then token; null only when all three are null.
     */
    val effectiveGrant: String? get() = entryGrant ?: grant ?: token
}
