/*
 * Renders one episode card for a lazy grid: it receives an index and reads the episode from
 * episodes. From that episode it derives a display number, a
 * readable title, the plot, a duration label and a fallback thumbnail, then builds a focusable
 * Card. A local focus flag picks the depth profile that sets the card's zIndex and border. The
 * cards at returnIndex and at index 0 take the caller's FocusRequesters, and a click passes the
 * episode to onEpisodeSelected.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.data.readableEpisodeTitle
import com.dortanor.xtv.data.readableMetadata
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurface

@Composable
internal fun EpisodeGridItem(
    index: Int,
    episodes: List<EpisodeDto>,
    name: String,
    detail: SeriesDetailDto?,
    media: Title,
    episodeThumbHeight: Dp,
    returnIndex: Int,
    returningEpisode: FocusRequester,
    firstEpisode: FocusRequester,
    season: SeriesSeasonDto?,
    onEpisodeSelected: (EpisodeDto) -> Unit,
    episodeThumbWidth: Dp,
) {
        // Throws if index is outside episodes, so the grid's item count has to match this list.
        val episode = episodes[index]

        // A missing, zero or negative episode number falls back to the one-based position, so
        // index 2 shows as episode 3.
        val episodeNumber = episode.episodeNumber?.takeIf { it > 0 } ?: (index + 1)
        val title = readableEpisodeTitle(episode.title, name)

        // Sinopsis legible (o null si queda vacía) y duración redondeada hacia arriba en minutos.
        val plot =
            remember(episode.plot) {
                episode.plot?.let(::readableMetadata)?.takeIf { it.isNotBlank() }
            }
        // A null duration or one under 60 seconds gives no label; 61 seconds becomes (61 + 59) /
        // 60 = 2, shown as "2 min".
        val duration =
            episode.durationSeconds?.takeIf { it >= 60 }?.let {
                "${(it + 59) / 60} min"
            }

        // Primera imagen no vacía: episodio, detalle de la serie y título.
        val thumb =
            listOf(
                episode.still,
                detail?.backdrop,
                media.backdrop,
                detail?.poster,
                detail?.cover,
                media.poster,
            ).firstOrNull {
                !it.isNullOrBlank()
            }

        // Keyed by episode id, so a slot that starts showing a different episode starts unfocused
        // again.
        var focused by remember(episode.id) { mutableStateOf(false) }
        val visualProfile = AdaptiveDepthEngine.resolveProfile(focused, false)

        // hasFocus also counts focus held by any descendant. focusedScale 1f keeps the card from
        // growing on focus, so only the border and zIndex mark it. When returnIndex is 0, the
        // first card carries both requesters.
        Card(
            onClick = { onEpisodeSelected(episode) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = episodeThumbHeight + 18.dp)
                    .zIndex(visualProfile.zIndex)
                    .onFocusChanged { focused = it.hasFocus }
                    .then(
                        if (index == returnIndex) Modifier.focusRequester(returningEpisode) else Modifier,
                    ).then(
                        if (index == 0) Modifier.focusRequester(firstEpisode) else Modifier,
                    )
                    .semantics {
                        // Uses the same fallback-adjusted number and the readable title that are
                        // passed to the card content.
                        contentDescription = "Temporada ${season?.seasonNumber}, episodio $episodeNumber: $title"
                    },
            shape = CardDefaults.shape(RoundedCornerShape(12.dp)),
            colors =
                CardDefaults.colors(
                    containerColor = xtvSurface.copy(alpha = 0.82f),
                    focusedContainerColor = xtvFocusBackground,
                ),
            scale = CardDefaults.scale(focusedScale = 1f),
            border = CardDefaults.border(focusedBorder = visualProfile.border),
        ) {
            // thumb, plot and duration may each be null here.
            EpisodeCardContent(
                episodeThumbWidth,
                episodeNumber,
                thumb,
                title,
                plot,
                duration,
            )
        }
    }

/** The card's inside: a 16:9 thumbnail beside the numbered title, the plot and the duration. */
@Composable
private fun EpisodeCardContent(
    episodeThumbWidth: Dp,
    episodeNumber: Int,
    thumb: String?,
    title: String,
    plot: String?,
    duration: String?,
) {
    Row(
        modifier = Modifier.padding(9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        XtvArtwork(
            url = thumb,
            title = title,
            format = XtvArtworkFormat.Landscape,
            modifier = Modifier.width(episodeThumbWidth).aspectRatio(16f / 9f),
            posterCrop = true,
            cornerRadius = 8.dp,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "$episodeNumber. $title",
                color = xtvTextPrimary,
                style = xtvTypography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            plot?.let {
                Text(it, color = xtvTextSecondary, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            duration?.let { Text(it, color = xtvPrimary, fontSize = 11.sp) }
        }
    }
}
