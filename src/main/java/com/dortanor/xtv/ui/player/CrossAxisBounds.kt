/*
 * Vertical extent of a laid-out card in window coordinates: its top and bottom edges and its
 * height, in pixels.
 */
package com.dortanor.xtv.ui.player

internal data class CrossAxisBounds(
    val top: Float,
    val bottom: Float,
    val height: Float,
)
