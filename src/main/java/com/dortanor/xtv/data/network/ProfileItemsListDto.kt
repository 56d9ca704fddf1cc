/*
 * Serializable list of profile items; since every field has a default, missing keys still decode.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileItemsListDto(
    val items: List<ProfileItemDto> = emptyList(),
    val contract: Int = 0,
    val serverTime: String? = null,
)
