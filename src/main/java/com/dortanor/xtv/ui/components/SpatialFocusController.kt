/*
 * Tracks one focused element's key, bounds, radius and mode as Compose state. enter replaces the
 * target, update refreshes it only for the same key, and exit clears it only for that key, so a
 * stale exit cannot erase a newer target.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import kotlin.math.abs

class SpatialFocusController {
    var target by mutableStateOf<SpatialFocusTarget?>(null)
        private set

    fun enter(key: Any, bounds: Rect, radiusPx: Float, mode: SpatialFocusMode) {
        if (bounds.width < 2f || bounds.height < 2f) return
        val next = SpatialFocusTarget(key, bounds, radiusPx, mode)
        if (target != next) target = next
    }

    fun update(key: Any, bounds: Rect, radiusPx: Float, mode: SpatialFocusMode) {
        if (target?.key != key) return
        if (bounds.width < 2f || bounds.height < 2f) return
        val current = target ?: return
        // Changes under 0.75 px are skipped: a left edge moving from 10.0 to 10.5 writes nothing,
        // while moving to 10.8 writes a new target.
        val nearlyStationary = current.mode == mode &&
            current.radiusPx == radiusPx &&
            abs(current.bounds.left - bounds.left) < 0.75f &&
            abs(current.bounds.top - bounds.top) < 0.75f &&
            abs(current.bounds.width - bounds.width) < 0.75f &&
            abs(current.bounds.height - bounds.height) < 0.75f
        if (nearlyStationary) return
        target = SpatialFocusTarget(key, bounds, radiusPx, mode)
    }

    fun exit(key: Any) {
        if (target?.key == key) target = null
    }
}
