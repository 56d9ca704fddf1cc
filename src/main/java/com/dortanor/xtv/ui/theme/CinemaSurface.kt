/*
 * Adds a modifier that draws a panel behind the node's content in three layers: a base fill, a
 * diagonal white gradient and a 1dp outline. All three layers share one corner radius.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Yuvarlatılmış panel dolgusu, çapraz parlama gradyanı ve ince
 * kenarlık çizer.
 */
fun Modifier.cinemaSurface(
    shape: Dp = 20.dp,
    elevated: Boolean = false,
    fill: Color = if (elevated) {
        // This default only applies when no fill is passed. A caller that passes fill overrides
        // whatever elevated chooses.
        CinemaVisuals.videoPanel
    } else {
        CinemaVisuals.panel
    },
): Modifier = drawWithCache {
    // drawWithCache rebuilds this block only when the size or state it reads changes. The pixel
    // values and the gradient are therefore made once per size.
    val radiusPx = shape.toPx()
    val strokeWidth = 1.dp.toPx()
    val cornerRadius = CornerRadius(radiusPx, radiusPx)
    val specular = Brush.linearGradient(
        colors = listOf(
            CinemaVisuals.specular,
            CinemaVisuals.specularEnd,
        ),
        start = Offset.Zero,
        end = Offset(size.width, size.height),
    )
    // The draw order sets the stacking: the fill goes first, the gradient goes over it, and the
    // outline goes on top.
    onDrawBehind {
        drawRoundRect(
            color = fill,
            cornerRadius = cornerRadius,
        )
        drawRoundRect(
            brush = specular,
            cornerRadius = cornerRadius,
        )
        drawRoundRect(
            color = CinemaVisuals.subtleBorder,
            cornerRadius = cornerRadius,
            style = Stroke(width = strokeWidth),
        )
    }
}
