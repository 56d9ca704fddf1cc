/*
 * Serializable request body for one profile item, identified by kind, catalog and contentId; other
 * fields default to null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileItemPutRequest(
    val kind: String,
    val catalog: String,
    val contentId: String,
    val state: String? = null,
    val payload: String? = null,
    val deleted: Boolean? = null,
    val clientUpdatedAt: String? = null,
)
