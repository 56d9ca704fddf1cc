/*
 * Serializable option linking a name to a channel id; absent fields decode as empty strings.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfaceOption(
    val channelId: String = "",
    val name: String = ""
)
