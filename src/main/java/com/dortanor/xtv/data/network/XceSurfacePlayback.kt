/*
 * Serializable channel id with a confirmation flag; absent fields decode to empty and false.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfacePlayback(
    val channelId: String = "",
    val confirmed: Boolean = false
)
