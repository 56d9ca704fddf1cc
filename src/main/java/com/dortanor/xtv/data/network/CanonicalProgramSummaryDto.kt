/*
 * Serializable program summary: decoding fails unless title, start and end are present, while
 * description and epgSource default to null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalProgramSummaryDto(
    val title: String,
    val description: String? = null,
    val start: String,
    val end: String,
    val epgSource: String? = null
)
