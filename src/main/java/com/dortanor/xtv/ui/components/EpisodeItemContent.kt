/*
 * Draws one episode row of a lazy list. It shows a full-width button with the
 * number and title, an optional plot and an optional duration in minutes. Pressing the button
 * passes the episode to `onEpisodeSelected`. The caller's `FocusRequester` is attached only to the
 * row matching the first episode of `selectedSeason`, so the caller can move focus there.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.ui.home.readableHomeMetadata

@Composable
internal fun EpisodeItemContent(
    episode: EpisodeDto,
    selectedSeason: SeriesSeasonDto?,
    onEpisodeSelected: (EpisodeDto) -> Unit,
    episodeFocus: FocusRequester,
) {
        // The first episode of the selected season gets the focus requester.
        val selectedEpisodeId = selectedSeason?.episodes?.firstOrNull()?.id
        // If `selectedSeason` is null or has no episodes, the id compared against is null.
        val isSelected = episode.id == selectedEpisodeId
        XtvButton(
            contentPadding = PaddingValues(16.dp),
            onClick = { onEpisodeSelected(episode) },
            modifier = Modifier.fillMaxWidth().then(
                if (isSelected) Modifier.focusRequester(episodeFocus) else Modifier,
            ),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(text = "${episode.episodeNumber}. ${episode.title}", maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The check runs on `readableHomeMetadata()` of the plot, but the raw plot text is
                // what gets displayed.
                episode.plot?.takeIf { readableHomeMetadata(it).isNotBlank() }?.let {
                    Text(text = it, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 17.sp)
                }
            }
            // A missing, zero or negative duration shows no minutes label.
            episode.durationSeconds?.takeIf { it > 0 }?.let {
                Text(text = "${it / 60} min", fontSize = 12.sp)
            }
        }
    }
