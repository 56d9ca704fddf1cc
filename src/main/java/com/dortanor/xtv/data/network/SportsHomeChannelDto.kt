/*
 * Serializable sports channel of the sports home payload: id, display name, optional category and
 * optional icon URL.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SportsHomeChannelDto(
    val id: String,
    val name: String,
    val category: String? = null,
    val icon: String? = null,
)
