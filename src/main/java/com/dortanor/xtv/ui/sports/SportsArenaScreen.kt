/*
 * Stateless helpers for the sports screen: theme colour accessors, plus functions that label,
 * rank, pick the tap action for, and filter a single SportsEventDto.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.runtime.Composable
import com.dortanor.xtv.data.XtvScheduleTime
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvPlayingIndicator
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import java.time.Instant
import java.time.ZoneId

/**
 * Composable getters let these colours follow the current theme, so they can be read only during
 * composition.
 */
private val navy @Composable get() = xtvBackground
internal val panel @Composable get() = xtvSurface
internal val borderColor @Composable get() = xtvTextSecondary.copy(alpha = .25f)
internal val cyan @Composable get() = xtvPrimary
internal val secondary @Composable get() = xtvTextSecondary
private val liveGreen @Composable get() = xtvPlayingIndicator

fun sportsTimeLabel(raw: String): String = XtvScheduleTime.eventLabel(raw)

/**
 * Tiers G1 to G3 score 4 down to 2, and any other tier scores 1, so G1 ranks highest.
 */
fun SportsEventDto.editorialScoreTier(): Int = when (editorialTier) {
    "G1" -> 4
    "G2" -> 3
    "G3" -> 2
    else -> 1
}

fun sportsEventAction(event: SportsEventDto): SportsEventAction {
    // All three conditions must hold for PLAY, so a live event with a blank channel id still gets
    // DETAIL.
    return if (event.state == "LIVE" && event.playable && !event.liveChannelId.isNullOrBlank()) {
        SportsEventAction.PLAY
    } else {
        SportsEventAction.DETAIL
    }
}

// Filters look like "sport:x", "region:x", "competition:x" or "date:yyyy-MM-dd"; unknown prefixes match nothing.
fun sportRelevant(event: SportsEventDto, filter: String?): Boolean {
    if (filter.isNullOrBlank()) return true
    return when {
        filter.startsWith("sport:") -> event.sport.equals(filter.substringAfter(':'), ignoreCase = true)
        // Matches editorialPriority exactly and case-sensitively, unlike the case-insensitive
        // sport match.
        filter.startsWith("region:") -> event.editorialPriority == filter.substringAfter(':')
        filter.startsWith("competition:") -> event.competition == filter.substringAfter(':')
        filter.startsWith("date:") -> runCatching {
            // Compares the start time's calendar day in America/Mexico_City, and an unparseable
            // startTime counts as no match.
            Instant.parse(event.startTime).atZone(ZoneId.of("America/Mexico_City")).toLocalDate().toString() == filter.substringAfter(':')
        }.getOrDefault(false)
        else -> false
    }
}
