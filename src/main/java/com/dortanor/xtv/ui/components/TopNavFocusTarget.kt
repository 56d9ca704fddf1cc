/*
 * Holds the key and bounds that TopNavFocusController exposes as its target.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.ui.geometry.Rect

internal data class TopNavFocusTarget(
    val key: Any,
    val bounds: Rect,
)
