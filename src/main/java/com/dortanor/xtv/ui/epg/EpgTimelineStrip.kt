/*
 * The short programme guide of the focused channel in the live screen's preview column: a heading,
 * then the loading, error or empty message, or one EpgTimelineStripItem per programme. A shared
 * clock state, refreshed every 30 seconds, decides which programme is on air.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.XtvScheduleTime
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
internal fun EpgTimelineStrip(
    focusedChannel: ChannelEntity?,
    rows: List<LiveEpgProgramDto>,
    errorMessage: String?,
    isLoading: Boolean,
    modifier: Modifier = Modifier,
) {
    val nowMillis = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            nowMillis.value = System.currentTimeMillis()
            delay(30_000L)
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "GUÍA",
            color = LiveAccent,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            letterSpacing = 1.2.sp,
        )
        when {
            focusedChannel == null -> Text("Selecciona un canal para ver su programación.", color = xtvTextSecondary, fontSize = 12.sp)
            isLoading -> Text("Cargando guía…", color = xtvTextSecondary, fontSize = 12.sp)
            errorMessage != null -> Text(errorMessage, color = xtvTextSecondary, fontSize = 12.sp)
            rows.isEmpty() -> Text("Programación no disponible", color = xtvTextSecondary, fontSize = 12.sp)
            else -> {
                val row = remember(rows) { EpgTimelineStripItem(rows, nowMillis) }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    items(rows.size) { index -> row(this, index) }
                }
            }
        }
    }
}

/** Epoch milliseconds of an ISO-8601 instant, or null when it does not parse. */
internal fun parseInstant(raw: String?): Long? =
    raw?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/** Clock time of an ISO-8601 instant in the schedule's zone, "--:--" when it does not parse. */
internal fun formatIso(raw: String?): String = XtvScheduleTime.clock(raw)

/** True while [nowMillis] lies in the programme's half-open [start, end) range. */
internal fun isCurrent(program: LiveEpgProgramDto, nowMillis: Long): Boolean {
    val start = parseInstant(program.start) ?: return false
    val end = parseInstant(program.end) ?: return false
    return nowMillis in start until end
}
