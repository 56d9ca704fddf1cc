/*
 * Draws a decorative arena backdrop, a one-line section heading and a horizontal row of sports
 * channel cards. ArenaLights works out every shape from the canvas size, so it scales with
 * whatever modifier sizes it. ArenaChannels shows a fixed notice when the list is empty. Otherwise
 * it passes the focus and click callbacks straight through to each card.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.theme.xtvTextPrimary

@Composable
private fun ArenaLights(modifier: Modifier) {
    Canvas(modifier = modifier) {
        // The glow is centred 80% across and 16% down, with a radius of 65% of the width, so it
        // fades out before reaching the left side.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF287EB1).copy(alpha = 0.50f), Color.Transparent),
                center = Offset(size.width * 0.80f, size.height * 0.16f),
                radius = size.width * 0.65f
            )
        )
        // Each of the six beams starts at a top x of 0.51w + i·0.085w and ends at a bottom x of
        // 0.48w + i·0.08w, so the beams lean left and fan out slightly. For example, i=0 runs from
        // 0.51w to 0.48w, and i=5 runs from 0.935w to 0.88w.
        for (i in 0..5) {
            val x = size.width * (0.51f + i * 0.085f)
            drawLine(
                color = Color(0xFFA7E7FF).copy(alpha = 0.08f),
                start = Offset(x, 0f),
                end = Offset(size.width * (0.48f + i * 0.08f), size.height),
                strokeWidth = size.width * 0.003f,
                cap = StrokeCap.Round
            )
            // The dot sits at the beam's top x, 12% down, with a fixed 3dp radius that does not
            // scale with size.
            drawCircle(
                color = Color(0xFFC1F7FF).copy(alpha = 0.26f),
                radius = 3.dp.toPx(),
                center = Offset(x, size.height * 0.12f)
            )
        }
        // Sweeping from 190° to 350° draws the upper part of an oval whose box begins 47% of the
        // height above the canvas.
        drawArc(
            color = Color(0xFFB2EBFF).copy(alpha = 0.15f),
            startAngle = 190f,
            sweepAngle = 160f,
            useCenter = false,
            topLeft = Offset(size.width * 0.33f, -size.height * 0.47f),
            size = Size(size.width * 0.73f, size.height * 1.20f),
            style = Stroke(width = 3.dp.toPx())
        )
    }
}

@Composable
private fun ArenaHeading(title: String, detail: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = xtvTextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.4.sp
        )
        // Only the detail text is limited to one line with an ellipsis, so a long detail is cut
        // short rather than wrapping.
        Spacer(Modifier.width(12.dp))
        Text(detail, color = secondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ArenaChannels(
    items: List<SportsHomeChannelDto>,
    cardWidth: Dp,
    onChannelFocus: (SportsHomeChannelDto) -> Unit,
    onChannelClick: (SportsHomeChannelDto) -> Unit
) {
    // An empty list returns early with the notice, so no LazyRow is composed.
    if (items.isEmpty()) {
        Text(
            "Sin señales para este filtro.",
            color = secondary,
            modifier = Modifier
                .background(panel, RoundedCornerShape(12.dp))
                .padding(15.dp)
        )
        return
    }
    LazyRow(
        Modifier.fillMaxWidth().safeFocusRestorer(),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        contentPadding = PaddingValues(bottom = 4.dp)
    ) {
        // Channel ids must be unique within items, because Compose rejects duplicate keys.
        items(items, key = { it.id }) { channel ->
            ArenaChannelCard(channel, cardWidth, onChannelFocus, onChannelClick)
        }
    }
}
