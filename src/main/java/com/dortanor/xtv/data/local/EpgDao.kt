/*
 * Guide events per channel. getUpcomingEvents returns up to limit events, including one in
 * progress, by start time.
 */
package com.dortanor.xtv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpgDao {
    @Query("SELECT * FROM epg_events WHERE channelId = :channelId AND endTime > :now ORDER BY startTime ASC LIMIT :limit")
    suspend fun getUpcomingEvents(channelId: String, now: Long, limit: Int = 10): List<EpgEventEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvents(events: List<EpgEventEntity>)

    /**
     * The strict comparison means an event ending exactly at now is kept.
     */
    @Query("DELETE FROM epg_events WHERE endTime < :now")
    suspend fun clearPastEvents(now: Long)
}
