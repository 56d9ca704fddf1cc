/*
 * Wraps a title with optional playback progress so Home rows can derive a key and the minutes
 * left.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ProgressEntity

/**
 * [HomeItem] adapta un contenido de la Home con su progreso y datos opcionales
 * de serie o de canal.
 */
data class HomeItem(
    val media: Title,
    val progress: ProgressEntity? = null,
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val currentProgram: String? = null,
) {
    val key: String get() = media.homeKey()
    /**
     * Rounds up to whole minutes and clamps overrun to zero: 90,001 ms gives (90,001 + 59,999) /
     * 60,000 = 2.
     */
    val remainingMinutes: Long? get() = progress?.let {
        ((kotlin.math.max(it.durationMs - it.progressMs, 0L) + 59_999L) / 60_000L)
    }
}
