/*
 * Room row for one favorite in table favorites, whose contentId joins kind and id; addedAt
 * defaults to the current epoch-millisecond time when the object is built.
 */
package com.dortanor.xtv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val contentId: String, // e.g. "movie::123"
    val kind: String,
    val title: String = "",
    val poster: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
