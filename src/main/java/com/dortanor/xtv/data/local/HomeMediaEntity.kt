/*
 * Room row in home_media keyed by mediaKey, holding titleJson text, hidden and watched flags that
 * default to false, and a lastUsed value that defaults to zero.
 */
package com.dortanor.xtv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "home_media")
data class HomeMediaEntity(
    @PrimaryKey val mediaKey: String,
    val titleJson: String,
    val hidden: Boolean = false,
    val watched: Boolean = false,
    val lastUsed: Long = 0L,
)
