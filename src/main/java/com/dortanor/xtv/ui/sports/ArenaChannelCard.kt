/*
 * Draws one channel tile as a row, with a 51dp rounded logo box on the left and a text column
 * holding the name and a fixed call-to-action line on the right. The logo box shows two-letter
 * initials from the name until the remote icon reports a successful load. A remembered flag, set
 * by the image callbacks, controls this switch.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextPrimary

@Composable
internal fun ColumnScope.ArenaChannelCard(
    channel: SportsHomeChannelDto
) {
    // Tracks whether the channel logo finished loading; reset when the icon changes.
    val logoLoaded = remember(channel.icon) { mutableStateOf(false) }
    
    // fillMaxSize makes the row take whatever size the caller gives the card, and the content sits
    // 10dp inside it.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(51.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(xtvSurfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // Initials stay visible while loading, after a failed load, and whenever the icon is
            // null or blank; for example, a name of "espn" shows "ES".
            if (!(logoLoaded).value) {
                Text(
                    text = channel.name.take(2).uppercase(),
                    color = cyan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // A null or blank icon skips the image entirely. The image is placed after the text in
            // the same centered Box, so once loaded it draws on top; onSuccess hides the initials
            // and onError keeps them.
            channel.icon?.takeIf { it.isNotBlank() }?.let { iconUrl ->
                AsyncImage(
                    model = iconUrl,
                    contentDescription = channel.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(5.dp),
                    onSuccess = { (logoLoaded).value = true },
                    onError = { (logoLoaded).value = false },
                    contentScale = ContentScale.Fit
                )
            }
        }
        // weight(1f) gives the text column all the width left after the fixed 51dp logo and 9dp
        // gap, so long names wrap to two lines and then ellipsize instead of pushing the logo
        // aside.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = channel.name,
                color = xtvTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = "▶  Ver señal",
                color = cyan,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * The focusable channel card of the channels row: an 80dp tall card of the given width that
 * reports focus and clicks for its channel and draws the tile content above.
 */
@Composable
internal fun ArenaChannelCard(
    channel: SportsHomeChannelDto,
    width: Dp,
    onFocus: (SportsHomeChannelDto) -> Unit,
    onClick: (SportsHomeChannelDto) -> Unit,
) {
    Card(
        onClick = remember(onClick, channel) { ArenaChannelClick(onClick, channel) },
        modifier = Modifier
            .width(width)
            .height(80.dp)
            .onFocusChanged(remember(onFocus, channel) { ArenaChannelFocus(onFocus, channel) }),
        colors = CardDefaults.colors(
            containerColor = panel,
            focusedContainerColor = xtvFocusBackground,
        ),
        border = CardDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, cyan), shape = RoundedCornerShape(10.dp)),
        ),
    ) {
        ArenaChannelCard(channel)
    }
}
