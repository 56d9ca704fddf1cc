/*
 * Finds the earliest future cut-off at which any home event stops being visible.
 * advanceEventVisibility updates the clock only once that cut-off passes or time goes backwards.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.network.LiveEventDto

import java.time.Instant

internal fun nextHomeEventVisibilityDeadline(
    events: List<LiveEventDto>,
    afterMillis: Long,
): Long? = events
    .mapNotNull { event ->
        val window = parseEpochMillis(event.expiresAt) ?: return@mapNotNull null
        val verifiedEnd = if (event.endVerified) {
            parseEpochMillis(event.transmissionEndsAt)
        } else {
            null
        }
        // Events without a parsable expiresAt are skipped. For example, with expiry 5000, verified
        // end 3000 and afterMillis 4000, the cut-off is 3000, which is dropped because it is not
        // later than 4000.
        minOf(window, verifiedEnd ?: Long.MAX_VALUE).takeIf { it > afterMillis }
    }
    .minOrNull()

private fun parseEpochMillis(value: String?): Long? = value?.let {
    runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
}

// Refreshes the clock when time went backwards or the next visibility deadline has passed.
internal fun HomeUiState.advanceEventVisibility(nowMillis: Long): HomeUiState =
    if (nowMillis < r02NowMillis || nextEventVisibilityDeadline?.let { nowMillis >= it } == true) {
        copy(r02NowMillis = nowMillis)
    } else {
        this
    }
