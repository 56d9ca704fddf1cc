/*
 * Serializable url and role pair; absent keys decode as empty strings.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfaceAsset(
    val url: String = "",
    val role: String = ""
)
