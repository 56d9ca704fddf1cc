/*
 * Serializable category record; defaults let JSON that omits any key still decode.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LiveExperienceCategoryDto(
    val id: String = "",
    val name: String = "",
    val count: Int = 0,
    val parentId: String? = null,
)
