/*
 * Provides the shared header and empty-state layouts for workspace screens, plus the line-art
 * glyphs they show. Both layouts set the glyph on a tinted rounded tile to the left of a text
 * column that takes the remaining width. Callers may pass a trailing composable slot. In the
 * header that slot sits at the row's end. In the empty panel it appears as a row of content under
 * the description.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography

// Draws the given symbol as a small vector glyph; all coordinates are fractions of the canvas size.
@Composable
fun XtvSymbol(
    symbol: XtvSymbol,
    modifier: Modifier = Modifier,
    color: Color = XtvPrimary
) {
    // The caller's modifier comes before the default size, so a size the caller sets takes
    // precedence over 26dp. The empty panel relies on this when it passes 32dp.
    Canvas(modifier = modifier.size(26.dp)) {
        val w = size.width
        val h = size.height
        // Stroke width scales with the canvas: at 26dp it is about 1.7dp, at 32dp about 2.1dp.
        val stroke = Stroke(width = w * 0.065f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (symbol) {
            XtvSymbol.Search -> {
                drawCircle(color = color, radius = w * 0.27f, center = Offset(w * 0.42f, h * 0.42f), style = stroke)
                // The handle starts at 0.63, just outside the ring. The ring's edge on this
                // diagonal is at about 0.42 + 0.27/√2 ≈ 0.61.
                drawLine(color, Offset(w * 0.63f, h * 0.63f), Offset(w * 0.88f, h * 0.88f), w * 0.065f, StrokeCap.Round)
            }
            XtvSymbol.Continue -> {
                drawCircle(color = color, radius = w * 0.39f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                val play = Path().apply {
                    // The triangle spans x 0.43–0.69, centred vertically, so it sits near the
                    // middle of the ring.
                    moveTo(w * 0.43f, h * 0.31f); lineTo(w * 0.69f, h * 0.5f); lineTo(w * 0.43f, h * 0.69f); close()
                }
                // No style is passed, so the play triangle is filled while the ring around it is
                // stroked.
                drawPath(play, color)
            }
            XtvSymbol.Library -> {
                val book = Path().apply {
                    moveTo(w * 0.25f, h * 0.12f); lineTo(w * 0.75f, h * 0.12f); lineTo(w * 0.75f, h * 0.88f)
                    // The bottom edge rises to a notch at 0.69, giving a bookmark outline.
                    lineTo(w * 0.5f, h * 0.69f); lineTo(w * 0.25f, h * 0.88f); close()
                }
                drawPath(book, color, style = stroke)
            }
            XtvSymbol.Channel -> {
                drawRoundRect(
                    color,
                    topLeft = Offset(w * 0.08f, h * 0.22f),
                    size = Size(w * 0.84f, h * 0.57f),
                    cornerRadius = CornerRadius(w * 0.08f),
                    style = stroke
                )
                // The stand line sits below the screen, whose bottom edge is at 0.22 + 0.57 =
                // 0.79.
                drawLine(color, Offset(w * 0.3f, h * 0.92f), Offset(w * 0.7f, h * 0.92f), w * 0.065f, StrokeCap.Round)
            }
            XtvSymbol.Settings -> {
                repeat(3) { i ->
                    val y = h * (0.22f + i * 0.28f)
                    // The three rows fall at heights 0.22, 0.50 and 0.78.
                    drawLine(color, Offset(w * 0.12f, y), Offset(w * 0.88f, y), w * 0.055f, StrokeCap.Round)
                    // Only the middle knob (i == 1) sits at 0.65, so the three knobs stagger like
                    // slider controls.
                    drawCircle(color, w * 0.09f, Offset(w * if (i == 1) 0.65f else 0.35f, y))
                }
            }
            XtvSymbol.Clear -> {
                // A cross inside a ring: clears the typed text.
                drawCircle(color = color, radius = w * 0.39f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                drawLine(color, Offset(w * 0.36f, h * 0.36f), Offset(w * 0.64f, h * 0.64f), w * 0.065f, StrokeCap.Round)
                drawLine(color, Offset(w * 0.64f, h * 0.36f), Offset(w * 0.36f, h * 0.64f), w * 0.065f, StrokeCap.Round)
            }
            XtvSymbol.Close -> {
                drawLine(color, Offset(w * 0.22f, h * 0.22f), Offset(w * 0.78f, h * 0.78f), w * 0.065f, StrokeCap.Round)
                drawLine(color, Offset(w * 0.78f, h * 0.22f), Offset(w * 0.22f, h * 0.78f), w * 0.065f, StrokeCap.Round)
            }
        }
    }
}

@Composable
fun XtvWorkspaceHeader(
    title: String,
    subtitle: String,
    symbol: XtvSymbol,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(XtvPrimary.copy(alpha = 0.1f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) { XtvSymbol(symbol) }
        // weight(1f) lets the text column take all width left over after the tile and the trailing
        // content, which pushes the trailing content to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The explicit fontSize and lineHeight override the sizes from headlineMedium, while
            // the rest of that style still applies.
            Text(title, color = XtvTextPrimary, style = XtvTypography.headlineMedium, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
            Text(subtitle, color = XtvTextSecondary, fontSize = 13.sp, lineHeight = 19.sp)
        }
        trailing()
    }
}

@Composable
fun XtvEmptyPanel(
    title: String,
    description: String,
    symbol: XtvSymbol,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    // Top alignment keeps the tile level with the title when the description wraps onto several
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier.size(58.dp).background(XtvPrimary.copy(alpha = 0.08f), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center
        ) { XtvSymbol(symbol, Modifier.size(32.dp)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = XtvTextPrimary, style = XtvTypography.headlineSmall, fontWeight = FontWeight.SemiBold)
            // widthIn caps the description at 540dp, so long text wraps instead of stretching
            // across wide screens.
            Text(description, color = XtvTextSecondary, style = XtvTypography.bodyMedium, modifier = Modifier.widthIn(max = 540.dp))
            // The trailing slot runs in this inner row's RowScope, with 12dp between its children.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { trailing() }
        }
    }
}
