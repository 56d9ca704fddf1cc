/*
 * Serializable profile list payload; every field has a default, so absent keys still decode.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfilesListDto(
    val items: List<ProfileDto> = emptyList(),
    val activeProfileId: String? = null,
    val pinConfigured: Boolean? = null,
)
