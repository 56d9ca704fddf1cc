/*
 * Carries one program entry for a channel as a serializable record, keeping start and end as
 * unparsed strings.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input: source then becomes xtream, and the
 * other optional fields become null.
 */
@Serializable
data class LiveEpgProgramDto(
    val id: String,
    val channelId: String,
    val title: String,
    val description: String? = null,
    val start: String,
    val end: String,
    val source: String = "xtream",
    val epgSourceKey: String? = null,
    val mappingMethod: String? = null,
    val mappingConfidence: Double? = null,
    val freshness: String? = null
)
