/*
 * Serializable record of revision, check id and status; expiration date and connection limit may
 * be absent and then decode as null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProviderAccessReport(
    val revision: String,
    val checkId: String,
    val status: String,
    val expirationDate: String? = null,
    val maxConnections: Int? = null,
)
