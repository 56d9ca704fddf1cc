/*
 * Serializable live section; missing fields decode as kind "primary", not curated, count zero and
 * no parentId.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalLiveSectionDto(
    val id: String,
    val label: String,
    val kind: String = "primary",
    val curated: Boolean = false,
    val count: Int = 0,
    val parentId: String? = null,
)
