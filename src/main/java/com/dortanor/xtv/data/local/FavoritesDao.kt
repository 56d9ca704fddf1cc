/*
 * Room queries over the favorites table: a live list, a paged list for one kind, a lookup by key,
 * an upsert and deletes.
 */
package com.dortanor.xtv.data.local

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoritesDao {
    /**
     * Room emits the whole list again each time the table changes, with the newest addedAt first.
     */
    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun getAllFavorites(): Flow<List<FavoriteEntity>>

    /**
     * Matches kind exactly, so the Paging library loads only that kind's rows in pages, newest
     * first.
     */
    @Query("SELECT * FROM favorites WHERE kind = :kind ORDER BY addedAt DESC")
    fun getFavorites(kind: String): PagingSource<Int, FavoriteEntity>

    /**
     * Returns null when no row has exactly this key.
     */
    @Query("SELECT * FROM favorites WHERE contentId = :contentId")
    suspend fun getFavorite(contentId: String): FavoriteEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE contentId = :contentId")
    suspend fun removeFavorite(contentId: String)

    @Query("DELETE FROM favorites")
    suspend fun clearAll()
}
