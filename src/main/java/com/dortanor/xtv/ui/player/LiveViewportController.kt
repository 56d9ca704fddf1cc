/*
 * Keeps the preview's root-coordinate bounds as Compose state, starting at Rect.Zero, so readers
 * recompose only when reportPreview accepts a new rectangle.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs

/**
 * Registra los bounds de la preview en coordenadas raíz.
 */
class LiveViewportController {
    var previewBoundsInRoot by mutableStateOf(Rect.Zero)
        private set

    // Sólo actualiza el estado si algún borde o tamaño cambia más de medio píxel.
    fun reportPreview(bounds: Rect) {
        // Right and bottom follow from left, top, width and height; for example, moving left from
        // 100.0 to 100.4 is ignored, but moving it to 100.6 replaces the whole rectangle.
        if (abs(previewBoundsInRoot.left - bounds.left) > 0.5f ||
            abs(previewBoundsInRoot.top - bounds.top) > 0.5f ||
            abs(previewBoundsInRoot.width - bounds.width) > 0.5f ||
            abs(previewBoundsInRoot.height - bounds.height) > 0.5f
        ) previewBoundsInRoot = bounds
    }
}
