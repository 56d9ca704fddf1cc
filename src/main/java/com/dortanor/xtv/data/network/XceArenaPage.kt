/*
 * Carries one serializable page of arena items plus an optional next-page cursor.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still works when a key is missing.
 */
@Serializable
data class XceArenaPage(
    val schemaVersion: String = "",
    val surface: String = "",
    val generation: String = "",
    val items: List<XceArenaItem> = emptyList(),
    val nextCursor: String? = null,
)
