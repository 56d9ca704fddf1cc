/*
 * Room row for one program-guide event in table epg_events, keyed by eventId, holding its
 * channelId, title and Long start and end times.
 */
package com.dortanor.xtv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "epg_events")
data class EpgEventEntity(
    @PrimaryKey val eventId: String,
    val channelId: String,
    val title: String,
    val description: String?,
    val startTime: Long,
    val endTime: Long
)
