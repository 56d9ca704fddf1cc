/*
 * Serializable record pairing a revision string with an optional request time.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProviderAccessStatus(
    val revision: String,
    val requestedAt: String? = null,
)
