/*
 * Serializable sports home payload holding live events, upcoming events and channels; every field
 * has a default, so JSON missing a key decodes to that value.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SportsHomeResponseDto(
    val schemaVersion: String = "sports-home/1",
    val generatedAt: String = "",
    val mode: String = "CHANNELS_ONLY",
    val liveEvents: List<SportsEventDto> = emptyList(),
    val upcomingEvents: List<SportsEventDto> = emptyList(),
    val channels: List<SportsHomeChannelDto> = emptyList(),
)
