/*
 * Draws one episode tile for the player's episode list: a 16:9 image box with a text badge and an
 * optional progress bar stacked at its bottom-left, then the title below. Every input arrives as a
 * parameter and nothing is remembered, so the card changes only when the caller passes new values.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.player.SeriesPlaybackContext
import com.dortanor.xtv.ui.components.XtvArtwork
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography

/**
 * name serves as both the title and the image description, number feeds only the badge, and
 * fraction is the share of the progress track to fill, with 0 or less hiding the bar.
 */
@Composable
internal fun EpisodeCard(
    name: String,
    episode: EpisodeDto,
    context: SeriesPlaybackContext,
    selected: Boolean,
    number: Int,
    fraction: Float
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only the top corners are rounded, and clip keeps the image and overlays inside that
        // shape; Box children stack in declaration order, so later ones draw over earlier ones.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
        ) {
            // A null or blank still falls back to the series artwork taken from context.
            XtvArtwork(
                url = episode.still?.takeIf { it.isNotBlank() } ?: context.artwork,
                title = name,
                format = XtvArtworkFormat.Landscape,
                modifier = Modifier.fillMaxSize()
            )
            // A selected card shows a fixed label in place of the episode number and length.
            val label = if (selected) {
                "Reproduciendo"
            } else {
                // Null or non-positive durations drop out of the list; e.g. number 3 with 2730
                // seconds gives "E3 · 45 min", minutes truncated by integer division, while a null
                // duration gives just "E3".
                listOfNotNull(
                    "E$number",
                    episode.durationSeconds?.takeIf { it > 0 }?.let { "${it / 60} min" }
                ).joinToString(" · ")
            }
            Text(
                text = label,
                color = XtvTextPrimary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .background(
                        color = XtvBackground.copy(alpha = 0.88f),
                        shape = RoundedCornerShape(topEnd = 6.dp)
                    )
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            )
            // The bar is declared after the label, so its 3dp track covers the label's bottom
            // edge; e.g. fraction 0.4 fills 40% of the track width.
            if (fraction > 0f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(XtvTextSecondary.copy(alpha = 0.25f))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction)
                            .background(XtvPrimary)
                    )
                }
            }
        }
        // The title sits under the image, capped at two lines and ending in an ellipsis when
        // longer.
        Text(
            text = name,
            color = XtvTextPrimary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = XtvTypography.titleSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
