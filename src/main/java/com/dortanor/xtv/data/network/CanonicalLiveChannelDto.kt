/*
 * Describes one live channel as a serializable record, with optional summaries of its current and
 * next programs nested inside.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Only id and name must be present when decoding; any other missing field takes its default, so
 * absent counts both read as 1 and absent sectionIds as an empty list.
 */
@Serializable
data class CanonicalLiveChannelDto(
    val id: String,
    val name: String,
    val country: String? = null,
    val categoryId: String? = null,
    val categoryName: String? = null,
    val icon: String? = null,
    val epgChannelId: String? = null,
    val experienceTier: String? = null,
    val primarySectionId: String? = null,
    val sectionIds: List<String> = emptyList(),
    val currentProgram: CanonicalProgramSummaryDto? = null,
    val nextProgram: CanonicalProgramSummaryDto? = null,
    val sourceCount: Int = 1,
    val healthySourceCount: Int = 1
)
