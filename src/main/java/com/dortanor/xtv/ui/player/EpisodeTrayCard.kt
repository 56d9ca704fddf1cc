/*
 * One episode card of the player's episode tray: a 16:9 still with a label badge and an optional
 * progress bar, and the title below, brighter while focused. A click plays the episode and a long
 * press opens its context menu.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.ui.components.XtvArtwork
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurface

/**
 * The caller decides which episode is current and which card counts as focused. The card's own
 * focus only swaps the container colour, while the title colour follows the focused flag passed
 * in, so the two can disagree if the caller's flag lags.
 */
@Composable
internal fun EpisodeTrayCard(
    episode: EpisodeDto,
    artwork: String?,
    current: Boolean,
    progress: ProgressEntity?,
    focused: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // A missing entry or a zero duration gives no bar; any overshoot is clamped to a full bar.
    val fraction = progress
        ?.takeIf { it.durationMs > 0L }
        ?.let { (it.progressMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }
        ?: 0f
    // With the width fixed at 200dp, the 16:9 still below is 200 × 9 / 16 = 112.5dp tall. The
    // card's full height is that plus the one-line title.
    Card(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.width(200.dp),
        shape = CardDefaults.shape(RoundedCornerShape(12.dp)),
        colors = CardDefaults.colors(
            containerColor = xtvSurface.copy(alpha = .92f),
            focusedContainerColor = xtvFocusBackground,
        ),
    ) {
        Column {
            // Children of this Box are drawn in order. The badge and the progress bar therefore
            // paint over the artwork, and the bar over the badge's bottom edge, since both sit at
            // BottomStart.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f),
            ) {
                // A blank artwork string is passed as null, so XtvArtwork receives no URL at all
                // rather than an unusable one.
                XtvArtwork(
                    url = artwork?.takeIf { it.isNotBlank() },
                    title = episode.title,
                    format = XtvArtworkFormat.Landscape,
                    modifier = Modifier.fillMaxSize(),
                )
                // The current episode shows a fixed label in place of the episode number.
                Text(
                    text = if (current) "Reproduciendo" else "E${episode.episodeNumber}",
                    color = XtvTextPrimary,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .background(XtvBackground.copy(alpha = 0.88f), RoundedCornerShape(topEnd = 6.dp))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                )
                // The fraction is 0 when there is no entry, the duration is zero or the progress
                // is zero or negative after clamping. In all these cases the track is not drawn at
                // all.
                if (fraction > 0f) {
                    // The grey track spans the full width, 3dp high. The coloured fill inside it
                    // shows the watched part.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(XtvTextSecondary.copy(alpha = 0.25f)),
                    ) {
                        // The fill takes the fraction of the track's width. For example, 30 of 45
                        // minutes gives about 0.667, roughly 133dp of the 200dp card.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(XtvPrimary))
                    }
                }
            }
            // The title is kept to one ellipsized line, so long titles never change the card's
            // height and the tray row stays even.
            Text(
                text = episode.title,
                color = if (focused) XtvTextPrimary else XtvTextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}
