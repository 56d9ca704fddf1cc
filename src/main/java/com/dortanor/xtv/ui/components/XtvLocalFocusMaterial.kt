/*
 * Gathers the shared focus styling for TV components: fill and ink colours, the focused and
 * resting ring colours, ring widths for cards and buttons, a 1.05 card focus scale and
 * settleMillis of 120.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object XtvLocalFocusMaterial {
    val fill: Color = Color(0xE526303C)
    val onFill: Color = Color.White
    val invertFill: Color = Color(0xFFF4F7FA)
    val invertInk: Color = Color(0xFF0B1016)
    val ring: Color = Color.White.copy(alpha = 0.92f)
    val restingRing: Color = Color.White.copy(alpha = 0.22f)
    val cardRingWidth: Dp = 3.dp
    val buttonRingWidth: Dp = 1.35.dp
    const val cardFocusScale = 1.05f
    const val settleMillis = 120
}
