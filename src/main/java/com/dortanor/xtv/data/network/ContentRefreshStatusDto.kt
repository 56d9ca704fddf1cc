/*
 * Serializable snapshot of a content refresh: a state string, account counts, an optional reason
 * and catalog names.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Only state is required when decoding; absent fields become zero, null or an empty list.
 */
@Serializable
data class ContentRefreshStatusDto(
    val state: String,
    val accounts: Int = 0,
    val ready: Int = 0,
    val pending: Int = 0,
    val failed: Int = 0,
    val reason: String? = null,
    val catalogs: List<String> = emptyList(),
)
