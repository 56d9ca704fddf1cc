/*
 * Draws one season button in a lazy row and links it with the episode row through shared focus
 * state. A click stores the season number in the shared seasonNumber state, which also marks the
 * button as selected. Each button registers a FocusRequester under its season number;
 * EpisodeItemContent uses these to send "up" focus back to the button.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.ui.components.XtvButton

/**
 * Shares seasonRequesters, requesters and seasonNumber by reference with EpisodeItemContent.
 */
internal class SeasonItemContent(
    private val items: List<SeriesSeasonDto>,
    private val seasonRequesters: MutableMap<Int, FocusRequester>,
    private val episodes: List<EpisodeDto>,
    private val requesters: MutableMap<String, FocusRequester>,
    private val seasonNumber: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Selecting a season only sets the shared state; any reload of the episode list happens
        // elsewhere.
        XtvButton(
            onClick = {
                seasonNumber.value = season.seasonNumber
            },
            modifier = Modifier.focusRequester(seasonRequesters.getOrPut(season.seasonNumber) { FocusRequester() })
                .focusProperties {
                    // Moving down enters the episode row at its first card.
                    down = episodes.firstOrNull()?.let { requesters[it.id] } ?: FocusRequester.Default
                },
            selected = seasonNumber.value == season.seasonNumber,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        ) { Text(seasonLabel(season)) }
    }
}
