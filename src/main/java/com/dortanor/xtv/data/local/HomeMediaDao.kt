package com.dortanor.xtv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HomeMediaDao {
    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM home_media WHERE mediaKey = :key LIMIT 1")
    suspend fun get(key: String): HomeMediaEntity?

    @Query("SELECT * FROM home_media")
    fun observe(): Flow<List<HomeMediaEntity>>

    /**
     * REPLACE overwrites a row with the same mediaKey, so hidden, watched and lastUsed take the
     * new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: HomeMediaEntity)

    /**
     * IGNORE skips rows whose mediaKey already exists, so the flags already stored for those rows
     * are kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun cacheMissing(rows: List<HomeMediaEntity>)

    @Query("DELETE FROM home_media WHERE mediaKey = :key")
    suspend fun delete(key: String)
}
