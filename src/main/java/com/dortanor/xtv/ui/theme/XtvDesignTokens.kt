/*
 * Holds constants for the top navigation and computes artwork height by dividing width by the
 * format's ratio.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object XtvDesignTokens {

    val TopNavCapsule: Color = Color(0xFFF4F7FA)

    const val TopNavSpringStiffness: Float = 680f

    val TopNavBottomInset = 8.dp
}

/** Height of artwork shown at [width] in the given [format]; a negative width counts as zero. */
fun xtvArtworkHeight(width: Float, format: XtvArtworkFormat): Float {
    // For example, a width of 320 at ratio 1.6 gives 200.
    return width.coerceAtLeast(0f) / format.ratio
}
