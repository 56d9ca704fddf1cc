/*
 * Shared colors for the cinema panels and focus styling. cinemaSurface draws with Panel,
 * VideoPanel, Specular, SpecularEnd and SubtleBorder.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color

object CinemaVisuals {
    val Panel = Color(0xF00C0F14)
    val VideoPanel = Color(0xCC0C0F14)
    val Button = Color(0xC70E1117)
    val Focus = Color(0xFFF8FAFD)
    val OnFocus = Color(0xFF090A0F)
    /**
     * These white tints differ only in their alpha values.
     */
    val Specular = Color.White.copy(alpha = 0.16f)
    val SpecularEnd = Color.White.copy(alpha = 0.04f)
    val Border = Color.White.copy(alpha = 0.18f)
    val SubtleBorder = Color.White.copy(alpha = 0.14f)
    val TextDim = Color.White.copy(alpha = 0.66f)
}
