/*
 * Serializable login result where only token must be present.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields fall back to null expiry, a default SubscriberInfo and an empty
 * portal list.
 */
@Serializable
data class LoginResponse(
    val token: String,
    val expiresAt: String? = null,
    val subscriber: SubscriberInfo = SubscriberInfo(),
    val portals: List<Portal> = emptyList()
)
