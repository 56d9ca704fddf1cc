/*
 * Draws a circular TV transport button with a text label above it and a media glyph drawn on a
 * Canvas inside a focusable Card. The glyph comes from the enum, and every shape is sized as a
 * fraction of the canvas. That lets the same geometry scale between the main size (56dp card, 27dp
 * icon) and the regular size (42dp card, 20dp icon). Focus changes on the Card feed local state
 * that shows or hides the label. Play, previous/next and the ten-step skips all draw their arrow
 * with triangle, which flips direction by swapping which fraction holds the base and which holds
 * the tip.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvLocalFocusMaterial
import com.dortanor.xtv.ui.theme.CinemaVisuals

@Composable
fun CinemaTransportButton(
    glyph: CinemaTransportGlyph,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    main: Boolean = false,
    enabled: Boolean = true,
) {
    // Only the Card's onFocusChanged writes this, and only the label reads it; it starts false, so
    // the label stays hidden until focus arrives.
    var focused by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When unfocused, the label keeps its fixed 16dp height and goes to alpha 0 rather than
        // being removed, so the Card does not jump as focus moves between buttons.
        Text(
            modifier = Modifier.height(16.dp),
            text = label,
            color = Color.White.copy(alpha = if (focused) 1f else 0f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // A disabled button both ignores clicks and is kept out of focus traversal by canFocus.
        // The caller's modifier goes on the Card, not the Column. A scale of 1f in every state
        // turns off the Card's focus zoom, so only colour and border show focus.
        Card(
            onClick = { if (enabled) onClick() },
            modifier = modifier
                .size(if (main) 56.dp else 42.dp)
                .focusProperties { canFocus = enabled }
                .onFocusChanged { focused = it.isFocused }
                .semantics { contentDescription = label },
            shape = CardDefaults.shape(shape = CircleShape),
            colors = CardDefaults.colors(
                containerColor = CinemaVisuals.button,
                focusedContainerColor = XtvLocalFocusMaterial.fill,
            ),
            scale = CardDefaults.scale(1f, 1f, 1f),
            border = CardDefaults.border(
                border = Border(BorderStroke(1.dp, CinemaVisuals.border), shape = CircleShape),
                focusedBorder = Border(BorderStroke(1.35.dp, XtvLocalFocusMaterial.ring), shape = CircleShape),
            ),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(if (main) 27.dp else 20.dp)) {
                    // Disabled buttons draw the glyph at 35% alpha.
                    val color = Color.White.copy(alpha = if (enabled) 1f else 0.35f)
                    val w = size.width
                    val h = size.height
                    when (glyph) {
                        // On a 100px canvas the play triangle runs from a base at x=31 to a tip at
                        // x=76.
                        CinemaTransportGlyph.PLAY -> triangle(this, color, w, h, true, leftFraction = .31f, rightFraction = .76f)
                        CinemaTransportGlyph.PAUSE -> {
                            // Each bar is 17% wide, so the bars span 25–42% and 58–75%, which is
                            // symmetric about the centre with a 16% gap.
                            drawRoundRect(color, Offset(w * .25f, h * .2f), Size(w * .17f, h * .6f), CornerRadius(w * .05f))
                            drawRoundRect(color, Offset(w * .58f, h * .2f), Size(w * .17f, h * .6f), CornerRadius(w * .05f))
                        }
                        CinemaTransportGlyph.PREVIOUS,
                        CinemaTransportGlyph.NEXT -> {
                            // For next, the tip at 73% meets a bar at 80%; for previous, the
                            // triangle points left with its tip at 23% and a bar at 20%, mirroring
                            // next.
                            val next = glyph == CinemaTransportGlyph.NEXT
                            triangle(this, color, w, h, next, leftFraction = .23f, rightFraction = .73f)
                            val line = if (next) w * .8f else w * .2f
                            drawLine(color, Offset(line, h * .2f), Offset(line, h * .8f), strokeWidth = w * .09f)
                        }
                        CinemaTransportGlyph.BACK_TEN,
                        CinemaTransportGlyph.FORWARD_TEN -> {
                            // Here the bar sits behind the triangle's base instead of at its tip:
                            // forward puts it at 15%, just left of the base at 23%.
                            val forward = glyph == CinemaTransportGlyph.FORWARD_TEN
                            triangle(this, color, w, h, forward, leftFraction = .23f, rightFraction = .76f)
                            val line = if (forward) w * .15f else w * .85f
                            drawLine(color, Offset(line, h * .15f), Offset(line, h * .85f), strokeWidth = w * .08f)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a filled triangle spanning 18%–82% of the height, with its tip at mid-height and its base
 * and tip at the two given horizontal fractions.
 */
private fun triangle(
    scope: DrawScope,
    color: Color,
    width: Float,
    height: Float,
    pointsRight: Boolean,
    leftFraction: Float = 0.34f,
    rightFraction: Float = 0.69f,
) {
    val path = Path()
    if (pointsRight) {
        path.moveTo(width * leftFraction, height * 0.18f)
        path.lineTo(width * rightFraction, height * 0.50f)
        path.lineTo(width * leftFraction, height * 0.82f)
    } else {
        path.moveTo(width * rightFraction, height * 0.18f)
        path.lineTo(width * leftFraction, height * 0.50f)
        path.lineTo(width * rightFraction, height * 0.82f)
    }
    // Closing adds the third edge back to the start vertex, so the path is a complete outline for
    // drawPath's default fill.
    path.close()
    scope.drawPath(path, color)
}
