package com.dortanor.xtv.ui.player

import kotlinx.serialization.Serializable

/**
 * List anchor used to restore a list position and scroll offset.
 *
 * - [key] is the item key
 * - [index] is the first visible item index
 * - [offset] is the first visible item scroll offset
 */
@Serializable
data class PlayerListAnchor(
    val key: String?,
    val index: Int = 0,
    val offset: Int = 0,
)
