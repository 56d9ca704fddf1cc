/*
 * Shared colors for the cinema panels and focus styling. cinemaSurface draws with panel,
 * videoPanel, specular, specularEnd and subtleBorder.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color

object CinemaVisuals {
    val panel = Color(0xF00C0F14)
    val videoPanel = Color(0xCC0C0F14)
    val button = Color(0xC70E1117)
    val focus = Color(0xFFF8FAFD)
    val onFocus = Color(0xFF090A0F)
    /**
     * These white tints differ only in their alpha values.
     */
    val specular = Color.White.copy(alpha = 0.16f)
    val specularEnd = Color.White.copy(alpha = 0.04f)
    val border = Color.White.copy(alpha = 0.18f)
    val subtleBorder = Color.White.copy(alpha = 0.14f)
    val textDim = Color.White.copy(alpha = 0.66f)
}
