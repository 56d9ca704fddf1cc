/*
 * Blends the palette surface towards an artwork colour, and weakens the blend until both text
 * colours reach fixed contrast ratios against the result.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

// Tints the panel surface towards the artwork colour, easing the tint off until
// both text colours keep enough contrast; falls back to the plain surface.
fun contextualPanelColor(
    palette: XtvPalette,
    artwork: Color,
    enabled: Boolean = true,
): Color {
    if (!enabled) return palette.surface
    var ratio = if (palette.dark) 0.26f else 0.12f
    repeat(12) {
        val candidate = lerp(palette.surface, artwork, ratio)
        if (contrast(palette.text, candidate) >= 8f &&
            contrast(palette.secondaryText, candidate) >= 5f
        ) {
            return candidate
        }
        // Each failed try keeps three quarters of the ratio, so a dark palette tries 0.26, 0.195,
        // 0.146 and so on, for twelve tries at most.
        ratio *= 0.75f
    }
    return palette.surface
}

private fun contrast(a: Color, b: Color): Float {
    val al = a.luminance()
    val bl = b.luminance()
    val lighter = maxOf(al, bl)
    val darker = minOf(al, bl)
    return (lighter + 0.05f) / (darker + 0.05f)
}
