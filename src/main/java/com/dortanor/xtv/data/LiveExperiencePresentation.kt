/*
 * Decides how live sports events and channel rows are shown and tuned, based on a clock value in
 * epoch milliseconds that the caller passes in. eventVisible gates nearly everything: a hidden
 * event gets no source, no tune target, no shelf place and no countdown. Timestamps arrive as
 * ISO-8601 strings and are parsed leniently, so a bad value acts as an absent one. The assigned
 * stream (primary, else representative) links an event to its sources for playback, tuning and row
 * logos. The remaining helpers turn statuses, sports and times into Spanish display text.
 */
package com.dortanor.xtv.data

import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.data.network.LiveEventSourceDto
import com.dortanor.xtv.data.network.LiveExperienceRowDto
import java.time.Instant

/**
 * Tuning opens this long before the start: 15 × 60 × 1000 = 900,000 ms.
 */
const val EVENT_EARLY_TUNE_WINDOW_MS = 15 * 60 * 1000L

/**
 * A null or unparseable timestamp becomes null instead of throwing, so callers treat it as
 * missing.
 */
internal fun epoch(value: String?): Long? =
    value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * An event is visible only when its status, compared case-insensitively, is not terminal and its
 * expiry parses and is still in the future; a missing expiry hides the event.
 */
fun eventVisible(event: LiveEventDto, nowMillis: Long): Boolean {
    val ended = event.status.uppercase() in setOf(
        "ENDED", "FINISHED", "FINAL", "CANCELLED", "POSTPONED", "CANC", "PST", "FT", "AET", "PEN", "ABD"
    )
    if (ended) return false
    val expiry = epoch(event.expiresAt) ?: return false
    return nowMillis < expiry
}

// Primary stream, with the representative stream as fallback.
fun assignedEventStreamId(event: LiveEventDto): String? =
    event.primaryStreamId?.takeIf { it.isNotBlank() }
        ?: event.representativeStreamId.takeIf { it.isNotBlank() }

/**
 * Returns the source whose streamId equals the assigned stream, or null when the event is hidden,
 * has no assignment or no source matches.
 */
fun mappedEventPrimarySource(event: LiveEventDto, nowMillis: Long): LiveEventSourceDto? {
    if (!eventVisible(event, nowMillis)) return null
    val assigned = assignedEventStreamId(event) ?: return null
    return event.sources.firstOrNull { it.streamId == assigned }
}

fun publishedEventHasChannel(event: LiveEventDto, nowMillis: Long): Boolean =
    eventVisible(event, nowMillis)

fun eventHasAssignedChannel(event: LiveEventDto): Boolean =
    assignedEventStreamId(event) != null

/**
 * Elvis binds tighter than &&, so a CHANNEL row needs a non-blank stream id and, if it carries an
 * event, that event must be visible; an EVENT row needs a visible event.
 */
fun LiveExperienceRowDto.isPublishedEventsShelfRow(nowMillis: Long): Boolean =
    when (kind) {
        "CHANNEL" ->
            !channel?.streamId.isNullOrBlank() && event?.let {
                eventVisible(it, nowMillis)
            } ?: true
        "EVENT" ->
            event?.let { publishedEventHasChannel(it, nowMillis) } == true
        else -> false
    }

/**
 * Example: a fixture start of 20:00 lets the assigned stream be tuned from 19:45 on; with no
 * parseable start it can be tuned at once while the event is visible.
 */
fun eventTuneChannelId(event: LiveEventDto, nowMillis: Long): String? {
    if (!eventVisible(event, nowMillis)) return null
    val assigned = assignedEventStreamId(event) ?: return null
    val start = epoch(event.fixtureStartUtc ?: event.transmissionStartsAt)
    return assigned.takeIf { start == null || nowMillis >= start - EVENT_EARLY_TUNE_WINDOW_MS }
}

/**
 * True only inside the 15-minute window before the start, for example 19:45 ≤ now < 20:00, and
 * only while the event is visible.
 */
fun eventApproaching(event: LiveEventDto, nowMillis: Long): Boolean {
    val start = epoch(event.fixtureStartUtc ?: event.transmissionStartsAt) ?: return false
    return publishedEventHasChannel(event, nowMillis) &&
        start - EVENT_EARLY_TUNE_WINDOW_MS <= nowMillis && nowMillis < start
}

/**
 * Seconds round up, and above a minute the minutes round up too: 61,000 ms gives 2 min, 3,601,000
 * ms gives 1 h 1 min, and a negative value gives 0 s.
 */
private fun remainingCopy(milliseconds: Long): String {
    var seconds = (milliseconds.coerceAtLeast(0L) + 999L) / 1000L
    return when {
        seconds >= 3_600L -> {
            seconds = (seconds + 59L) / 60L
            "${seconds / 60L} h ${seconds % 60L} min"
        }
        seconds >= 60L -> "${(seconds + 59L) / 60L} min"
        else -> "$seconds s"
    }
}

/**
 * A hidden event reads as ended. XTV agenda events count down to the fixture start. Other events
 * count down to the transmission start, then to the transmission end, and then fall back to the
 * status.
 */
fun eventCountdown(event: LiveEventDto, nowMillis: Long): EventCountdown {
    if (!eventVisible(event, nowMillis)) return EventCountdown("ENDED", "Finalizado")
    if (event.agendaOrigin == "XTV") {
        val start = epoch(event.fixtureStartUtc)
        if (start != null && start > nowMillis) {
            return EventCountdown(
                "SCHEDULED",
                "Empieza en ${remainingCopy(start - nowMillis)}",
                start,
            )
        }
        val onAir = event.status == "ON_AIR"
        return EventCountdown(if (onAir) "ON_AIR" else "PREPARING", if (onAir) "En vivo" else "En curso")
    }
    val start = epoch(event.transmissionStartsAt)
    val end = epoch(event.transmissionEndsAt)
    if (start != null && nowMillis < start) {
        return EventCountdown("SCHEDULED", "Empieza en ${remainingCopy(start - nowMillis)}", start)
    }
    if (end != null && nowMillis < end) {
        return EventCountdown("ON_AIR", "Termina en ${remainingCopy(end - nowMillis)}", end)
    }
    val onAir = event.status == "ON_AIR"
    return EventCountdown(
        if (onAir) "ON_AIR" else if (start == null) "ANNOUNCED" else "PREPARING",
        if (onAir) "En emisión" else if (start != null) "Preparando transmisión" else "Agenda del proveedor",
    )
}

/**
 * When the actual stream belongs to one of the event's sources, the anchor is the representative
 * stream, not the actual one; otherwise the result is null.
 */
fun eventFocusAnchor(event: LiveEventDto, actualStreamId: String?): String? =
    actualStreamId
        ?.takeIf { stream -> event.sources.any { it.streamId == stream } }
        ?.let { event.representativeStreamId }

/**
 * The start prefers transmission over fixture, and an event counts as running only with a
 * parseable end after now; an event dated today or running gives TODAY, a future one UPCOMING, and
 * the rest ALL.
 */
fun eventMoment(event: LiveEventDto, nowMillis: Long): String {
    val start = epoch(event.transmissionStartsAt ?: event.fixtureStartUtc)
        ?: return "ANNOUNCED"
    val zone = XtvScheduleTime.zone
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    val datedForToday = Instant.ofEpochMilli(start).atZone(zone).toLocalDate() == today
    val running = start <= nowMillis && (epoch(event.transmissionEndsAt) ?: 0L) > nowMillis
    return when {
        datedForToday || running -> "TODAY"
        start > nowMillis -> "UPCOMING"
        else -> "ALL"
    }
}

/**
 * Checks the current program, then the next; a missing start or end never matches, so the window
 * is start ≤ now < end.
 */
fun currentLiveProgram(row: LiveExperienceRowDto?, nowMillis: Long): LiveEpgProgramDto? =
    listOfNotNull(row?.currentProgram, row?.nextProgram).firstOrNull { program ->
        (epoch(program.start) ?: Long.MAX_VALUE) <= nowMillis && (epoch(program.end) ?: 0L) > nowMillis
    }

/**
 * Returns a source only for the same event id, while the event is still visible and its parseable
 * transmission start has passed.
 */
fun selectCurrentEventSource(
    previous: LiveEventDto,
    current: LiveEventDto,
    streamId: String,
    nowMillis: Long,
): LiveEventSourceDto? =
    if (previous.id == current.id && eventVisible(current, nowMillis)) {
        val start = epoch(current.transmissionStartsAt)
        if (start == null || start > nowMillis) null
        else current.sources.firstOrNull { it.streamId == streamId }
    } else {
        null
    }

/**
 * Falls back from the name to the feed, then to a fixed provider label, when each is blank.
 */
fun eventPlaybackLabel(source: LiveEventSourceDto): String =
    source.name.ifBlank { source.feed.orEmpty() }.ifBlank { "Señal del proveedor" }

fun recommendedEventSource(event: LiveEventDto, nowMillis: Long): LiveEventSourceDto? =
    mappedEventPrimarySource(event, nowMillis)

/**
 * An EVENT row becomes a synthetic entity keyed by the event id, dropped when its streamId is
 * blank.
 */
fun LiveExperienceRowDto.focusChannel(): ChannelEntity? = when (kind) {
    "CHANNEL" -> channel
    "EVENT" -> event?.let { evt ->
        // The assigned source's logo takes precedence over the row channel's logo.
        val source = assignedEventStreamId(evt)?.let { assigned ->
            evt.sources.firstOrNull { it.streamId == assigned }
        }
        ChannelEntity(
            "r02_evt_${evt.id}",
            evt.title,
            source?.channelLogoUrl?.takeIf { it.isNotBlank() } ?: channel?.takeIf {
                it.streamId.removePrefix("canonical:") ==
                    assignedEventStreamId(evt)?.removePrefix("canonical:")
            }?.logoUrl?.ifBlank { null },
            "XTV_EVENTS",
        ).takeIf { it.streamId.isNotBlank() }
    }
    else -> null
}

/**
 * Uses the formatted transmission or fixture start, else a non-blank raw clock, else an empty
 * string.
 */
fun eventClockCopy(event: LiveEventDto): String =
    XtvScheduleTime.eventDetail(event.transmissionStartsAt ?: event.fixtureStartUtc)
        ?: event.rawClock?.takeIf { it.isNotBlank() }
        ?: ""

/**
 * Unknown sport codes fall into a catch-all label.
 */
fun sportCopy(sport: String): String = when (sport) {
    "FOOTBALL" -> "Fútbol"
    "BASKETBALL" -> "Básquetbol"
    "AMERICAN_FOOTBALL" -> "Fútbol americano"
    "MMA" -> "MMA"
    "MMA_BOXING" -> "Combate"
    "BOXING" -> "Boxeo"
    "TENNIS" -> "Tenis"
    "GOLF" -> "Golf"
    "MOTORSPORT" -> "Motor"
    "BASEBALL" -> "Béisbol"
    "VOLLEYBALL" -> "Voleibol"
    "HOCKEY" -> "Hockey"
    "WRESTLING" -> "Lucha libre"
    else -> "Otros eventos"
}
