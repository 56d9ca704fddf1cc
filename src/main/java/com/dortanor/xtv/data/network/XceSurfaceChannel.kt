/*
 * Serializable channel record; an id or name missing from the input decodes as an empty string.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfaceChannel(
    val id: String = "",
    val name: String = ""
)
