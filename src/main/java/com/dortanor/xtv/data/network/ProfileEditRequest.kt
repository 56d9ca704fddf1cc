/*
 * Request body for editing a profile; every field is optional and defaults to null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization omits fields left at their null default unless the Json instance sets
 * encodeDefaults.
 */
@Serializable
data class ProfileEditRequest(
    val name: String? = null,
    val avatarKey: String? = null,
    val maxMaturityAge: Int? = null,
    val hideRestricted: Boolean? = null,
    val entryPinRequired: Boolean? = null
)
