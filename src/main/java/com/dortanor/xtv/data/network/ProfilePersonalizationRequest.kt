/*
 * Declares the JSON body for personalizing a profile; every field is optional and defaults to
 * null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePersonalizationRequest(
    val avatarKey: String? = null,
    val tagline: String? = null,
    val accentKey: String? = null,
    val favoriteGenres: List<String>? = null,
)
