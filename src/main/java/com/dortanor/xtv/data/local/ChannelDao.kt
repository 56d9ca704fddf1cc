/*
 * Channel catalog access in which every list, paged or not, is ordered by editorialOrder and then
 * streamId, so that ties and unnumbered channels fall back to id order. replaceCatalog swaps the
 * whole table in one transaction and numbers editorialOrder from list position. countBefore
 * returns a channel's 0-based position under that same ordering, optionally within one category.
 */
package com.dortanor.xtv.data.local

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ChannelDao {
    @Query("SELECT * FROM channels ORDER BY editorialOrder ASC, streamId ASC")
    fun getAllChannels(): PagingSource<Int, ChannelEntity>

    @Query("SELECT * FROM channels WHERE categoryId = :categoryId ORDER BY editorialOrder ASC, streamId ASC")
    fun getChannelsByCategory(categoryId: String): PagingSource<Int, ChannelEntity>

    /**
     * A null categoryId searches the whole catalog. The query is wrapped in % for a substring
     * match, and any % or _ in it still act as LIKE wildcards.
     */
    @Query("SELECT * FROM channels WHERE (:categoryId IS NULL OR categoryId = :categoryId) AND name LIKE '%' || :query || '%' ORDER BY editorialOrder ASC, streamId ASC")
    fun searchChannels(query: String, categoryId: String? = null): PagingSource<Int, ChannelEntity>

    @Query("SELECT * FROM channels WHERE streamId = :id")
    suspend fun getChannel(id: String): ChannelEntity?

    @Query("SELECT * FROM channels ORDER BY editorialOrder ASC, streamId ASC")
    suspend fun listCached(): List<ChannelEntity>

    /** Cached channels of one category; the scope ALL_CHANNELS lists the whole catalog. */
    @Query("SELECT * FROM channels WHERE (:categoryScope = 'ALL_CHANNELS' OR categoryId = :categoryScope) ORDER BY editorialOrder ASC, streamId ASC")
    suspend fun getChannels(categoryScope: String): List<ChannelEntity>

    /**
     * REPLACE lets a row with an existing streamId overwrite the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(channels: List<ChannelEntity>)

    @Query("DELETE FROM channels")
    suspend fun clearAll()

    /**
     * Recambio de catálogo: borra todos los canales y reinserta los recibidos,
     * con el editorialOrder derivado de la posición en la lista. Una lista vacía
     * no toca el catálogo.
     */
    @Transaction
    suspend fun replaceCatalog(channels: List<ChannelEntity>) {
        // An empty list returns before the delete, so the old catalog is kept rather than wiped.
        if (channels.isEmpty()) return
        // Because of @Transaction, the delete and the reinsert commit together and readers never
        // see an empty table.
        clearAll()
        // Dedup por streamId (la PK): conservar solo la primera ocurrencia.
        val ordered = channels.distinctBy { it.streamId }.mapIndexed { index, channel ->
            channel.copy(editorialOrder = index)
        }
        // Deduplication runs before numbering so positions stay contiguous: input A, B, A, C is
        // stored as A=0, B=1, C=2.
        insertAll(ordered)
    }

    /**
     * Posición 0-based de un canal dentro de una categoría (o de todo el catálogo
     * si categoryId es null), según el orden editorialOrder/streamId.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE (:categoryId IS NULL OR categoryId = :categoryId) AND (editorialOrder < (SELECT editorialOrder FROM channels WHERE streamId = :id) OR (editorialOrder = (SELECT editorialOrder FROM channels WHERE streamId = :id) AND streamId < :id))")
    suspend fun countBefore(id: String, categoryId: String?): Int
}
