/*
 * Record of a tray menu's id, held flag and bounds.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.ui.geometry.Rect

internal data class EpisodeTrayMenu(
    val id: String,
    val held: Boolean,
    val bounds: Rect,
)
