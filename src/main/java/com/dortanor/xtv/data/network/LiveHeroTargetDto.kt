/*
 * Serializable live hero target; every field has a default, so absent JSON keys still decode.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LiveHeroTargetDto(
    val kind: String = "EVENT",
    val eventId: String = "",
    val streamId: String? = null,
)
