/*
 * One channel row of the live list: the channel logo and name with its region and quality, the
 * event published on it when the list shows events, and marks for the channel on screen, the
 * channel being previewed and the channels in Mi lista.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.eventClockCopy
import com.dortanor.xtv.data.livePresentation
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.xtvPlayingIndicator

/**
 * Draws one tappable row for a channel. An event published on the channel takes over the title,
 * and the trailing marks show the playing, previewing and favourite states.
 */
@Composable
internal fun LiveChannelRow(
    channel: ChannelEntity,
    eventOnChannel: LiveEventDto?,
    standaloneAgendaNowEpochMs: Long,
    playingOnThisTile: Boolean,
    previewingOnThisChannel: Boolean,
    onClick: () -> Unit,
    isFavorite: Boolean,
    modifier: Modifier = Modifier,
) {
    // The channel name is turned into a presentation holding a display name and metadata, which
    // the row uses in place of the raw name.
    val presentation = channel.name.livePresentation()
    // The button shows as selected only when this channel is playing on this tile, not when it is
    // merely previewed.
    XtvButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        style = XtvActionStyle.Quiet,
        selected = playingOnThisTile,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is drawn only for a non-blank URL. Otherwise the text column starts at the
            // row edge.
            channel.logoUrl?.takeIf { it.isNotBlank() }?.let { logo ->
                AsyncImage(model = logo, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.size(30.dp))
            }
            Column(Modifier.weight(1f)) {
                // When an event is on the channel, its title replaces the channel name and the
                // channel name moves to the detail line.
                Text(
                    text = eventOnChannel?.title ?: presentation.name,
                    fontWeight = if (playingOnThisTile) FontWeight.Bold else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With an event, the detail line is the display name and the event's clock text
                // joined by " · ", with blank parts dropped. If the clock text is blank, only the
                // name remains.
                val detail = if (eventOnChannel != null) {
                    listOf(presentation.name, eventClockCopy(eventOnChannel)).filter { it.isNotBlank() }.joinToString(" · ")
                } else {
                    // Without an event, the detail line is the presentation metadata alone.
                    presentation.metadata
                }
                // A blank detail leaves the row with a single line.
                if (detail.isNotBlank()) {
                    Text(text = detail, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            when {
                // Only one status mark is shown, and playing wins over previewing. The favourite
                // star below is independent, so a row can end with two marks.
                playingOnThisTile -> Text("●", color = xtvPlayingIndicator, fontSize = 12.sp)
                previewingOnThisChannel -> Text("◉", color = LiveAccent, fontSize = 12.sp)
            }
            if (isFavorite) Text("★", color = LiveAccent, fontSize = 12.sp)
        }
    }
}
