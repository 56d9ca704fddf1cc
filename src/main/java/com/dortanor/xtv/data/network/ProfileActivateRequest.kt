/*
 * Serializable profile activation body whose entry grant is optional.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileActivateRequest(
    val entryGrant: String? = null,
)
