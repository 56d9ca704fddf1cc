/*
 * Pairs a focus key with its bounds, pixel radius and mode.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.ui.geometry.Rect

data class SpatialFocusTarget(
    val key: Any,
    val bounds: Rect,
    val radiusPx: Float,
    val mode: SpatialFocusMode,
)
