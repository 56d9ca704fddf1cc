/*
 * Room access to watch_progress: an upsert by contentId, a live list of the 20 most recently
 * updated rows, lookups by key or prefix, and deletes.
 */
package com.dortanor.xtv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProgressDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: ProgressEntity)

    @Query("SELECT * FROM watch_progress ORDER BY lastUpdated DESC LIMIT 20")
    fun observeRecent(): Flow<List<ProgressEntity>>

    /** The row of a bare [id] of [kind], stored under contentId "kind::id" (e.g. "movie::42"). */
    @Query("SELECT * FROM watch_progress WHERE kind = :kind AND contentId = :kind || '::' || :id ORDER BY lastUpdated DESC LIMIT 1")
    suspend fun getProgressFor(kind: String, id: String): ProgressEntity?

    @Query("SELECT * FROM watch_progress WHERE contentId = :contentId LIMIT 1")
    suspend fun getProgress(contentId: String): ProgressEntity?

    @Query("DELETE FROM watch_progress WHERE contentId = :contentId")
    suspend fun deleteProgress(contentId: String)

    @Query("DELETE FROM watch_progress")
    suspend fun clearAll()
}
