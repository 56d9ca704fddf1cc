/*
 * Request body for creating a profile, serialized with kotlinx.serialization; callers must supply
 * only name and role.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * A caller giving only name and role gets avatarKey "default", hideRestricted true and no entry
 * PIN.
 */
@Serializable
data class ProfileCreateRequest(
    val name: String,
    val role: String,
    val avatarKey: String = "default",
    val maxMaturityAge: Int? = null,
    val hideRestricted: Boolean = true,
    val entryPinRequired: Boolean = false,
    val tagline: String? = null,
    val accentKey: String? = null,
    val favoriteGenres: List<String>? = null
)
