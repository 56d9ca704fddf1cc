/*
 * Formats schedule instants as Mexico City wall-clock text in the es-MX locale. String inputs are
 * parsed as ISO-8601 instants; a null or unparseable one becomes a fixed placeholder or null,
 * depending on the method.
 */
package com.dortanor.xtv.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object XtvScheduleTime {
    val zone: ZoneId = ZoneId.of("America/Mexico_City")
    private val locale = Locale.forLanguageTag("es-MX")
    private val clock = DateTimeFormatter.ofPattern("HH:mm", locale).withZone(zone)
    private val event = DateTimeFormatter.ofPattern("EEE d MMM · HH:mm 'CDMX'", locale).withZone(zone)
    private val detail = DateTimeFormatter.ofPattern("dd MMM · HH:mm 'CDMX'", locale).withZone(zone)

    fun clock(epochMillis: Long): String = clock.format(Instant.ofEpochMilli(epochMillis))

    fun clock(raw: String?): String = parse(raw)?.let(clock::format) ?: "--:--"

    fun eventLabel(raw: String?): String = parse(raw)?.let(event::format) ?: "Horario por confirmar"

    fun eventDetail(raw: String?): String? = parse(raw)?.let(detail::format)

    /**
     * Parse failures yield null, which each caller maps to its own fallback.
     */
    private fun parse(value: String?): Instant? = value
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
