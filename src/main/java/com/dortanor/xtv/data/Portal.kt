/*
 * Serializable portal entry of the app configuration and login reply: id, display name and URL,
 * each defaulting to an empty string.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class Portal(
    val id: String = "",
    val name: String = "",
    val url: String = "",
)
