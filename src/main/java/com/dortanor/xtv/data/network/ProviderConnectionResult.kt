/*
 * Serializable connection result: a status string plus optional expiration date and connection
 * limit.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProviderConnectionResult(
    val status: String,
    val expirationDate: String? = null,
    val maxConnections: Int? = null,
)
