/*
 * Safe-area padding, focus colours, translucent glass backgrounds and maximum focus scales. The
 * Glass colours grow more opaque from Glass1 to Glass3.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object XtvSpatialTokens {
    val SafeHorizontal = 48.dp
    val SafeVertical = 28.dp
    // Light focus surface with dark ink for its text.
    val FocusSurface: Color = Color(0xF5F4F7FA)
    val FocusInk: Color = Color(0xFF090A0F)
    val FocusRing: Color = Color.White
    val Glass1: Color = Color(0xD10C0F17)
    val Glass2: Color = Color(0xDE10141F)
    val Glass3: Color = Color(0xF0090C12)
    /**
     * This matches CardFocusScale, but the button maximum here is 1.05 rather than 1.06.
     */
    val CardFocusMax = 1.04f
    val ButtonFocusMax = 1.05f
}
