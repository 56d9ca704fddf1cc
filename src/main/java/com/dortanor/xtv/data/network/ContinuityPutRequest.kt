/*
 * Serializable request body with a required catalog, content id and millisecond position; every
 * other field is optional and defaults to null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Whether null defaults appear in the encoded output depends on the Json instance's encodeDefaults
 * and explicitNulls settings.
 */
@Serializable
data class ContinuityPutRequest(
    val catalog: String,
    val contentId: String,
    val positionMs: Long,
    val durationMs: Long? = null,
    val completed: Boolean? = null,
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val clientUpdatedAt: String? = null,
    val deviceId: String? = null,
    val opId: String? = null,
)
