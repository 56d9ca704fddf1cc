/*
 * Keeps the focused top navigation item's key and bounds as Compose state. retarget accepts only
 * finite bounds wider and taller than 1px, and exit clears the target only while its key still
 * owns it.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

internal class TopNavFocusController {
    var target by mutableStateOf<TopNavFocusTarget?>(null)
        private set

    fun retarget(
        key: Any,
        bounds: Rect,
    ) {
        // Ignore non-finite or degenerate (1px or smaller) bounds.
        if (
            bounds.left.isFinite() &&
            bounds.top.isFinite() &&
            bounds.right.isFinite() &&
            bounds.bottom.isFinite() &&
            bounds.width > 1f &&
            bounds.height > 1f
        ) {
            val next = TopNavFocusTarget(
                key = key,
                bounds = bounds,
            )
            // The data class compares key and bounds, so an identical retarget leaves the state
            // untouched.
            if (this.target != next) {
                this.target = next
            }
        }
    }

    fun exit(key: Any) {
        if (target?.key == key) {
            clear()
        }
    }

    fun clear() {
        target = null
    }
}
