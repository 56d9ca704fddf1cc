/*
 * Laid over the live preview pane in the events category while the focused row is an agenda event
 * that is not the playing channel: the event's editorial artwork under a scrim, with the channel
 * name, the event title and its start time or countdown.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.eventClockCopy
import com.dortanor.xtv.data.eventCountdown
import com.dortanor.xtv.data.liveEventEditorialArtwork
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEventDto

/**
 * Stacks the artwork, a darkening gradient and bottom-aligned text in one clipped box.
 */
@Composable
internal fun LiveSportsEventVisual(
    channel: ChannelEntity,
    event: LiveEventDto,
    nowMillis: Long,
    modifier: Modifier = Modifier,
) {
    // The artwork is remembered by event id and sport only. A change to any other field of the
    // event reuses the earlier result.
    val artwork = remember(event.id, event.sport) { liveEventEditorialArtwork(event) }
    // Clipping to the 12dp rounded shape cuts the image and the scrim at the corners. The dark
    // fill shows wherever the image draws nothing.
    Box(modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF102332))) {
        // Crop scales the artwork to cover the whole box and cuts off what overflows.
        AsyncImage(
            model = artwork,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        // The gradient grows darker towards the bottom, where the text sits, so the text stays
        // readable over bright artwork.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Brush.verticalGradient(listOf(Color(0x300A111C), Color(0x6B0A111C), Color(0xEC0A111C)))),
        )
        // The text block is anchored at the bottom start corner, over the darkest part of the
        // scrim.
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = channel.name.uppercase(),
                color = Color(0xFF89DBF3),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Long event titles wrap to at most two lines before being ellipsized.
            Text(
                text = event.title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins the event's clock text and its countdown label with "  ·  ", dropping blank
            // parts. If the countdown label is blank, only the clock text remains. The countdown
            // depends on nowMillis, so it changes only when the caller passes a new time.
            Text(
                text = listOf(eventClockCopy(event), eventCountdown(event, nowMillis).label)
                    .filter { it.isNotBlank() }
                    .joinToString("  ·  "),
                color = Color(0xFFD3E4EC),
                fontSize = 12.sp,
            )
        }
    }
}
