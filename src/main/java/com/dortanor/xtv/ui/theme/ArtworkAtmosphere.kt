/*
 * Private value holding a color, an optional texture and a chromatic flag.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

internal data class ArtworkAtmosphere(
    val color: Color,
    val texture: ImageBitmap? = null,
    val chromatic: Boolean = false,
)
