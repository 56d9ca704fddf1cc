/*
 * Serializable home and away strings; either may be missing and then decodes as null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfaceTeams(
    val home: String? = null,
    val away: String? = null
)
