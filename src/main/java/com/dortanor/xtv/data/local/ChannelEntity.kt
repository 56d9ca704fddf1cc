/*
 * Room row for one channel that is also serializable, with the JSON keys "id" and "icon" mapping
 * to streamId and logoUrl. Its index backs the DAO's editorialOrder, streamId ordering.
 */
package com.dortanor.xtv.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Entity(
    tableName = "channels",
    indices = [Index(value = ["editorialOrder", "streamId"])]
)
data class ChannelEntity(
    @PrimaryKey
    @SerialName("id")
    val streamId: String,
    val name: String,
    @SerialName("icon")
    val logoUrl: String? = null,
    val categoryId: String? = null,
    val dominantColorHex: String? = null,
    // Orden editorial. Default = cola: los canales sin posición caen al final.
    val editorialOrder: Int = Int.MAX_VALUE
)
