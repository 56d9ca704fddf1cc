/*
 * Builds the home screen's sports event list and the details shown for each event.
 * homeProviderEvents merges live, upcoming and endpoint events, drops blank or past ones, keeps
 * the first copy of each eventId, ranks them by homeEventStatus and start time, then keeps at most
 * 15.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.XtvScheduleTime
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.data.network.SportsHomeResponseDto
import java.time.Duration
import java.time.Instant

fun homeEventStatus(
    event: SportsEventDto,
    now: Instant = Instant.now()
): HomeEventStatus {
    // An unparseable start time returns UNCONFIRMED before the state is checked.
    val startTime = runCatching { Instant.parse(event.startTime) }.getOrNull()
        ?: return HomeEventStatus.UNCONFIRMED
    // Events starting more than 90 seconds from now count as upcoming.
    if (startTime.isAfter(now.plusSeconds(90))) return HomeEventStatus.UPCOMING
    // Only an explicit LIVE state can be LIVE, so a STARTED event that is not upcoming ends up
    // UNCONFIRMED.
    if (event.state.uppercase() != "LIVE") return HomeEventStatus.UNCONFIRMED

    val sport = event.sport.lowercase()
    val soccer = listOf("soccer", "football", "futbol", "fútbol").any(sport::contains)
    val maximumDuration = if (soccer) Duration.ofHours(3) else Duration.ofHours(6)
    // A soccer match that started 2 hours ago is LIVE, but at 4 hours it is UNCONFIRMED, while
    // other sports stay LIVE up to 6 hours. A start within the next 90 seconds is UNCONFIRMED.
    return if (!startTime.isAfter(now) && Duration.between(startTime, now) <= maximumDuration) {
        HomeEventStatus.LIVE
    } else {
        HomeEventStatus.UNCONFIRMED
    }
}

fun homeEventChannel(
    event: SportsEventDto,
    channels: List<SportsHomeChannelDto>
): SportsHomeChannelDto? = event.liveChannelId?.let { id -> channels.firstOrNull { it.id == id } }

fun homeEventTimeLabel(startTime: String): String =
    XtvScheduleTime.eventLabel(startTime)

fun homeEventDisplayTitle(event: SportsEventDto): String {
    // Tags become spaces first, so text on either side of a tag stays separated before runs of
    // whitespace are collapsed.
    val plainTitle = event.title
        .replace(Regex("<[^>]+>"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    val competition = event.competition?.trim().orEmpty()
    if (competition.isBlank() || !plainTitle.startsWith(competition, ignoreCase = true)) {
        return plainTitle
    }
    // For "Premier League: Arsenal v Chelsea" with competition "Premier League", this gives
    // "Arsenal v Chelsea". A remainder under 6 characters falls back to the full title.
    val remainder = plainTitle.substring(competition.length)
        .trimStart(' ', ':', '–', '—', '-', '|')
        .trim()
    return remainder.takeIf { it.length >= 6 } ?: plainTitle
}

fun homeProviderEvents(
    sportsHome: SportsHomeResponseDto,
    endpointEvents: List<SportsEventDto> = emptyList(),
    now: Instant = Instant.now()
): List<SportsEventDto> =
    (sportsHome.liveEvents + sportsHome.upcomingEvents + endpointEvents)
        .asSequence()
        .filter { it.eventId.isNotBlank() && it.title.isNotBlank() }
        .filter { it.state.uppercase() in setOf("LIVE", "STARTED", "UPCOMING") }
        .filter { event ->
            val state = event.state.uppercase()
            // LIVE and STARTED events are kept whatever their time. Others need a parseable start
            // that is not in the past.
            state in setOf("LIVE", "STARTED") ||
                runCatching { Instant.parse(event.startTime) >= now }.getOrDefault(false)
        }
        .distinctBy { it.eventId }
        .sortedWith(
            compareBy<SportsEventDto> {
                when (homeEventStatus(it, now)) {
                    HomeEventStatus.LIVE -> 0
                    HomeEventStatus.UPCOMING -> 1
                    HomeEventStatus.UNCONFIRMED -> 2
                }
            }.thenBy {
                // Unparseable start times sort last within their status group.
                runCatching { Instant.parse(it.startTime) }.getOrDefault(Instant.MAX)
            }
        )
        .take(15)
        .toList()
