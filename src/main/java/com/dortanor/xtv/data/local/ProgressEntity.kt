/*
 * Room row in watch_progress, one per contentId, holding progressMs and durationMs, lastUpdated
 * for ordering, kind (which defaults to empty) and an optional seriesId.
 */
package com.dortanor.xtv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_progress")
data class ProgressEntity(
    @PrimaryKey val contentId: String,
    val progressMs: Long,
    val durationMs: Long,
    val lastUpdated: Long,
    val kind: String = "",
    val seriesId: String? = null
)
