/*
 * Holds one page of live experience content decoded with kotlinx.serialization: snapshot metadata,
 * categories, facets, rows, heroes and a paging cursor.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes, giving blank strings,
 * empty lists, a zero total and a null cursor.
 */
@Serializable data class LiveExperiencePageDto(
    val schemaVersion: String = "",
    val scopeVersion: String = "",
    val snapshotId: String = "",
    val serverTimeUtc: String = "",
    val expiresAt: String = "",
    val displayTimezone: String = "America/Mexico_City",
    val categories: List<LiveExperienceCategoryDto> = emptyList(),
    val facets: LiveExperienceFacetsDto = LiveExperienceFacetsDto(),
    val items: List<LiveExperienceRowDto> = emptyList(),
    val heroes: List<LiveEventHeroDto> = emptyList(),
    val nextCursor: String? = null,
    val total: Int = 0,
    val selectionFailure: String? = null,
    val fallbackCategories: List<CategoryDto>? = null,
    val unsupportedFallback: String? = null
)
