/*
 * Holds one live event as decoded by kotlinx.serialization, together with its nested source and
 * hero objects. Every property has a default, so input that lacks a field still decodes.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Sport, status and the timestamps are plain strings rather than enums or date types, so any text
 * value decodes and is kept as given.
 */
@Serializable
data class LiveEventDto(
    val id: String = "",
    val title: String = "",
    val competition: String = "",
    val sport: String = "OTHER",
    val transmissionStartsAt: String? = null,
    val fixtureStartUtc: String? = null,
    val transmissionEndsAt: String? = null,
    val endVerified: Boolean = false,
    val expiresAt: String = "",
    val expirationBasis: String = "",
    val status: String = "ANNOUNCED",
    val primaryStreamId: String? = null,
    val representativeStreamId: String = "",
    val agendaOrigin: String? = null,
    val sources: List<LiveEventSourceDto> = emptyList(),
    val providerObservedAt: String = "",
    val providerTimezone: String? = null,
    val sportsEventId: String? = null,
    val rawClock: String? = null,
    val hero: LiveEventHeroDto = LiveEventHeroDto(),
    val homeBadgeUrl: String? = null,
    val awayBadgeUrl: String? = null,
    val competitionBadgeUrl: String? = null,
)
