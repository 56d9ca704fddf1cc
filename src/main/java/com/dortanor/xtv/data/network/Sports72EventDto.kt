/*
 * Describes one sports event as deserialized JSON, carrying its schedule, status, stream sources,
 * team and hero data, and editorial fields.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, falling back to
 * values such as status "SCHEDULED", tier "G4", score 0 and an empty source list.
 */
@Serializable
data class Sports72EventDto(
    val id: String = "",
    val title: String = "",
    val sport: String = "",
    val competition: String? = null,
    val fixtureStartUtc: String? = null,
    val transmissionStartsAt: String? = null,
    val status: String = "SCHEDULED",
    val primaryStreamId: String? = null,
    val sources: List<Sports72LinkSourceDto> = emptyList(),
    val hero: Sports72HeroDto? = null,
    val teams: Sports72TeamsDto? = null,
    val editorialTier: String = "G4",
    val editorialScore: Int = 0,
    val editorialPriority: String = "WORLD",
    val editorialCountry: String? = null,
    val sportsEventId: String? = null,
    val playbackConfirmed: Boolean = false
)
