/*
 * Derives filter chips and channel lists from one sports home response. Filters are prefixed
 * strings (sport:, region:, competition:, date:) built from live and upcoming events, merged and
 * deduplicated by eventId.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.data.network.SportsHomeResponseDto
import java.time.Instant
import java.time.ZoneId

fun sportsFiltersFrom(home: SportsHomeResponseDto?): List<String> {
    val events = ((home?.liveEvents.orEmpty()) + (home?.upcomingEvents.orEmpty()))
        .distinctBy { it.eventId }

    val sports = events
        .map { it.sport }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
        .map { "sport:$it" }

    // Only the three listed priorities become regions, always ordered MX, LATAM, WORLD rather than
    // alphabetically.
    val regions = events
        .map { it.editorialPriority }
        .filter { it in setOf("MX", "LATAM", "WORLD") }
        .distinct()
        .sortedBy { listOf("MX", "LATAM", "WORLD").indexOf(it) }
        .map { "region:$it" }

    // Keeps the eight most frequent non-blank competitions; counts A=3, B=1 give competition:A
    // before competition:B, and ties keep first-seen order.
    val competitions = events
        .groupingBy { it.competition.orEmpty() }
        .eachCount()
        .filterKeys { it.isNotBlank() }
        .entries
        .sortedByDescending { it.value }
        .take(8)
        .map { "competition:${it.key}" }

    // Start times become Mexico City calendar days, and unparsable times are dropped; the ISO day
    // strings sort chronologically, so the earliest four remain.
    val dates = events
        .mapNotNull { runCatching {
            Instant.parse(it.startTime)
                .atZone(ZoneId.of("America/Mexico_City"))
                .toLocalDate()
                .toString()
        }.getOrNull() }
        .distinct()
        .sorted()
        .take(4)
        .map { "date:$it" }

    return sports + regions + competitions + dates
}

/**
 * Returns the response's channels, or an empty list when home is null.
 */
fun sportsChannelsFrom(home: SportsHomeResponseDto?, filter: String?): List<SportsHomeChannelDto> {
    return home?.channels.orEmpty()
}
