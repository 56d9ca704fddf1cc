/*
 * Holds a subscriber's username, status and optional expiry as a serializable value.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes.
 */
@Serializable
data class SubscriberInfo(
    val username: String = "",
    val status: String = "",
    val expiresAt: String? = null,
)
