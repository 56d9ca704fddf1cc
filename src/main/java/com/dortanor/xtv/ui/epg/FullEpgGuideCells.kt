/*
 * Cells of the full programme guide: the channel cell at the start of each row, a programme cell
 * placed on the timeline by its start offset and width, and the message shown in a row with no
 * programmes. Focused cells take the focus colours; the current channel and the programme on air
 * are marked with the guide accent.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Lays out a channel cell at the exact width and height the caller gives, so every row's channel
 * column lines up. Focus changes the fill. The 1dp border is drawn in every state; only its colour
 * changes: cyan when the cell is focused or shows the channel on screen, transparent otherwise.
 */
@Composable
internal fun FullEpgChannelCell(
    channel: ChannelEntity,
    width: Dp,
    height: Dp,
    focused: Boolean,
    current: Boolean,
    favorite: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(7.dp)
    Row(
        modifier = modifier
            .width(width)
            .height(height)
            .background(if (focused) xtvFocusBackground else xtvSurfaceVariant, shape)
            .border(1.dp, if (focused || current) GuideCyan else Color.Transparent, shape)
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo is drawn only when logoUrl is non-null and not blank. Without it, the text
        // column starts at the padded edge.
        channel.logoUrl?.takeIf { it.isNotBlank() }?.let { logo ->
            AsyncImage(model = logo, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.size(34.dp))
        }
        // weight(1f) gives the text column whatever width is left after the logo and the 8dp
        // spacing. A long name is then cut at two lines with an ellipsis instead of widening the
        // cell.
        Column(Modifier.weight(1f)) {
            Text(
                text = channel.name,
                color = xtvTextPrimary,
                fontSize = 12.sp,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The status line appears only when at least one mark applies. listOfNotNull drops the
            // missing mark and joins the rest with two spaces. When both apply it reads "● EN
            // PANTALLA  ★ Mi lista"; for a favourite alone it reads "★ Mi lista".
            if (current || favorite) {
                Text(
                    text = listOfNotNull(if (current) "● EN PANTALLA" else null, if (favorite) "★ Mi lista" else null).joinToString("  "),
                    color = GuideCyan,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws one programme on the row's timeline. left is the offset from the timeline start and width
 * is the span; both are computed by the caller. onFocused fires only when the cell gains focus,
 * not when it loses it.
 */
@Composable
internal fun FullEpgProgramCell(
    program: LiveEpgProgramDto,
    channel: ChannelEntity,
    left: Dp,
    width: Dp,
    focused: Boolean,
    current: Boolean,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(6.dp)
    // Modifier order matters here. Offset and width place the cell first. The outer 2dp padding
    // leaves a gap between neighbouring cells outside the fill. onFocusChanged comes before the
    // caller's modifier, so it observes a focus target that modifier adds. Focus wins over
    // current: a focused programme that is on air gets the focus fill and a full-strength cyan
    // border.
    Box(
        modifier = Modifier
            .offset(x = left)
            .width(width)
            .fillMaxHeight()
            .padding(2.dp)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .then(modifier)
            .background(if (focused) xtvFocusBackground else if (current) GuideCyan.copy(alpha = 0.16f) else xtvSurfaceVariant, shape)
            .border(1.dp, if (focused) GuideCyan else if (current) GuideCyan.copy(alpha = 0.45f) else Color.Transparent, shape)
            .padding(horizontal = 8.dp, vertical = 5.dp),
    ) {
        Column {
            // A programme with a blank title shows the channel name instead, so the cell is never
            // empty.
            Text(
                text = program.title.ifBlank { channel.name },
                color = xtvTextPrimary,
                fontSize = 12.sp,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The time range is formatted by formatIso. An unparsable end shows as "--:--", e.g.
            // "21:00 – --:--". The range turns cyan while the programme is on air.
            Text(
                text = "${formatIso(program.start)} – ${formatIso(program.end)}",
                color = if (current) GuideCyan else xtvTextSecondary,
                fontSize = 10.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Fills the space given by the row and centres the message vertically at the start edge. The
 * message is limited to one ellipsized line so it cannot grow the row.
 */
@Composable
internal fun EpgInfoCell(message: String) {
    Box(Modifier.fillMaxSize().padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
        Text(message, color = xtvTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
