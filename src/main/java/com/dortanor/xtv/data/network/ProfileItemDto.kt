/*
 * Describes one profile item as a kotlinx.serialization record for network exchange.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires kind, catalog and contentId; omitted fields fall back to null or false.
 */
@Serializable
data class ProfileItemDto(
    val kind      : String,
    val catalog   : String,
    val contentId : String,
    val state     : String? = null,
    val payload   : String? = null,
    val deleted   : Boolean = false,
    val updatedAt : String? = null,
)
