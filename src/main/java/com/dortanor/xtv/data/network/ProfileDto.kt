/*
 * Decodes one profile with kotlinx.serialization, with defaults filling absent fields, and works
 * out whether entering the profile needs a PIN.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    val id: String,
    val name: String,
    val avatar: String? = null,
    val avatarKey: String? = null,
    val pinRequired: Boolean = false,
    val entryPinRequired: Boolean = false,
    val isOwner: Boolean = false,
    val isKids: Boolean = false,
    val role: String? = null,
    val maxMaturityAge: Int = 18,
    val hideRestricted: Boolean = true,
    val tagline: String? = null,
    val accentKey: String? = null,
    val favoriteGenres: List<String> = emptyList()
) {
    /**
     * Any single flag is enough; role is compared case-insensitively, so "owner" counts and a null
     * role gives false.
     */
    val requiresPin: Boolean get() = isOwner || entryPinRequired || pinRequired || role.equals("OWNER", ignoreCase = true)
}
