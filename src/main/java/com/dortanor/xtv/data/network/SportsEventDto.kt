/*
 * Carries one sports event as decoded by kotlinx.serialization, keeping start time, state and
 * editorial fields as raw strings without parsing or checking them.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails when eventId, sport, title, startTime or state is absent; any other missing field
 * falls back to null, false or the fixed tier and priority strings.
 */
@Serializable
data class SportsEventDto(
    val eventId: String,
    val sport: String,
    val competition: String? = null,
    val title: String,
    val startTime: String,
    val state: String,
    val liveChannelId: String? = null,
    val playable: Boolean = false,
    val editorialTier: String = "G4",
    val editorialPriority: String = "WORLD",
    val editorialCountry: String? = null,
    val home: String? = null,
    val away: String? = null,
    val homeBadgeUrl: String? = null,
    val awayBadgeUrl: String? = null,
    val competitionBadgeUrl: String? = null,
    val heroImageUrl: String? = null,
    val heroArtworkKind: String? = null
)
