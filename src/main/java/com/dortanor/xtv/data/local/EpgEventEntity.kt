/*
 * Room row for one program-guide event in table epg_events, keyed by eventId, holding its
 * channelId, title and Long start and end times. Its two indexes are the ones that migration 3→4
 * creates.
 */
package com.dortanor.xtv.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "epg_events",
    indices = [Index(value = ["channelId", "startTime"]), Index(value = ["endTime"])]
)
data class EpgEventEntity(
    @PrimaryKey val eventId: String,
    val channelId: String,
    val title: String,
    val description: String?,
    val startTime: Long,
    val endTime: Long
)
