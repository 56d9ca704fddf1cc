/*
 * Draws a horizontally scrollable row of season buttons as one lazy-list item. Pressing a button
 * writes that season's number into the shared `season` state, so whoever holds that state can
 * react. Which button looks selected depends only on `selectedSeason`, not on the current value of
 * `season`.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortanor.xtv.data.network.SeriesSeasonDto

internal class SeasonSelectorItem(
    private val seasons: List<SeriesSeasonDto>,
    private val season: MutableState<Int?>,
    private val selectedSeason: SeriesSeasonDto?,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            seasons.forEach { seasonItem ->
                XtvButton(
                    selected = selectedSeason?.seasonNumber == seasonItem.seasonNumber,
                    onClick = { season.value = seasonItem.seasonNumber },
                ) { SeasonButtonLabel(seasonItem) }
            }
        }
    }
}
