/*
 * Lays out a row of guide programs by dropping those with unparsable, empty or out-of-window
 * times. It sorts the rest by start, end and id, then packs them first-fit into lanes so that
 * overlapping programs never share one. The result holds each placement with its lane and the lane
 * count.
 */
package com.dortanor.xtv.ui.epg

import com.dortanor.xtv.data.network.LiveEpgProgramDto
import java.time.Instant

fun layoutGuidePrograms(
    programs: List<LiveEpgProgramDto>,
    windowStart: Long = Long.MIN_VALUE,
    windowEnd: Long = Long.MAX_VALUE,
): GuideProgramRowLayout {
    // Times must parse as ISO-8601 instants, and a failure drops only that program.
    val placements = programs.mapNotNull { program ->
        val start = runCatching { Instant.parse(program.start).toEpochMilli() }.getOrNull()
            ?: return@mapNotNull null
        val end = runCatching { Instant.parse(program.end).toEpochMilli() }.getOrNull()
            ?: return@mapNotNull null
        // The window is half-open, so a program ending exactly at windowStart or starting at
        // windowEnd is excluded.
        if (end <= start || end <= windowStart || start >= windowEnd) return@mapNotNull null
        GuideProgramPlacement(
            program = program,
            startMillis = start,
            endMillis = end,
            lane = 0,
        )
    }.sortedWith(
        compareBy<GuideProgramPlacement> { it.startMillis }
            .thenBy { it.endMillis }
            .thenBy { it.program.id },
    )
    // End time of the last program placed in each lane; a program reuses the first lane that is free by its start
    val laneEnds = mutableListOf<Long>()
    // For example, 10:00-11:00, 10:30-11:30 and 11:00-12:00 get lanes 0, 1, 0, because lane 0
    // frees up at 11:00.
    val assigned = buildList {
        placements.forEach { placement ->
            val lane = laneEnds.indexOfFirst { laneEnd -> laneEnd <= placement.startMillis }
                .let { reused ->
                    if (reused >= 0) {
                        laneEnds[reused] = placement.endMillis
                        reused
                    } else {
                        laneEnds += placement.endMillis
                        laneEnds.lastIndex
                    }
                }
            add(placement.copy(lane = lane))
        }
    }
    // An empty row still reports one lane.
    return GuideProgramRowLayout(
        placements = assigned,
        laneCount = laneEnds.size.coerceAtLeast(1),
    )
}
