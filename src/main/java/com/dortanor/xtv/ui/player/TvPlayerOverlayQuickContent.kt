/*
 * Content of one quick channel guide row: the channel logo at the layout's logo size, the channel
 * name as its live presentation, a dot when the channel is the one playing and a star when it is
 * in the favourites.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.livePresentation
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.ui.theme.xtvPrimary

/**
 * Reading favoriteIdsDelegate.value inside the row ties recomposition to changes in the favourites
 * set. The selected flag drives both the bold name and the playing dot.
 */
@Composable
internal fun TvPlayerOverlayQuickContent(
    channel: ChannelEntity,
    layout: FullscreenLiveGuideLayout,
    selected: Boolean,
    favoriteIdsDelegate: State<Set<String>>,
) {
    // The row fills the guide row's own size, so its height comes from the caller's layout. The
    // 9dp spacing applies between the logo, name and markers that are present.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or blank logo URL adds no image and no spacing slot, so the name starts right
        // after the padding.
        channel.logoUrl?.takeIf { it.isNotBlank() }?.let { logo ->
            AsyncImage(model = logo, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.size(layout.logoSizeDp.dp))
        }
        // Weight 1f gives the name whatever width the logo and markers leave. This keeps the
        // markers pinned at the right edge and ellipsizes long names.
        Text(
            text = channel.name.livePresentation().name,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The dot and the star are independent, so a playing favourite shows both, dot first.
        if (selected) Text("●", color = Color(0xFF38DC90), fontSize = 12.sp)
        // Favourites are matched by the channel's streamId, not by its name.
        if (channel.streamId in favoriteIdsDelegate.value) Text("★", color = xtvPrimary, fontSize = 12.sp)
    }
}
