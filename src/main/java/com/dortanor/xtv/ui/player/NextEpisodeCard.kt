/*
 * Shows a clickable card that offers the next episode of a series, with a thumbnail beside a fixed
 * label, the episode title and its season and episode numbers. The whole card is one button that
 * calls onNext, so the caller decides what playing the next episode means.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.dortanor.xtv.player.SeriesPlaybackEpisode
import com.dortanor.xtv.ui.components.XtvArtwork
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.xtvTypography

@Composable
internal fun NextEpisodeCard(
    next: SeriesPlaybackEpisode,
    artwork: String?,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before widthIn, so the card never grows wider than 340dp
    // whatever the caller passes.
    XtvButton(
        onClick = onNext,
        modifier = modifier.widthIn(max = 340.dp),
        contentPadding = PaddingValues(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A still that is null or blank falls back to the shared artwork, so an empty still
            // string never produces an empty image request.
            XtvArtwork(
                url = next.episode.still?.takeUnless(String::isBlank) ?: artwork,
                title = next.episode.title,
                format = XtvArtworkFormat.Landscape,
                modifier = Modifier
                    .width(88.dp)
                    .aspectRatio(16f / 9f),
            )

            // weight(1f) gives the text column the row width left after the 88dp thumbnail and
            // 12dp gap, so a long title is cut with an ellipsis there.
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = "Siguiente episodio",
                    style = xtvTypography.labelMedium,
                )
                Text(
                    text = next.episode.title,
                    style = xtvTypography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Season 2, episode 5 renders as "T2 · E5".
                Text(
                    text = "T${next.seasonNumber} · E${next.episode.episodeNumber}",
                    style = xtvTypography.bodySmall,
                )
            }
        }
    }
}
