/*
 * Draws a horizontally scrollable row of season buttons. Pressing a button
 * writes that season's number into the shared `season` state, so whoever holds that state can
 * react. Which button looks selected depends only on `selectedSeason`, not on the current value of
 * `season`.
 */
package com.dortanor.xtv.ui.components

import androidx.tv.material3.Text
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

@Composable
internal fun SeasonSelectorItem(
    seasons: List<SeriesSeasonDto>,
    season: MutableState<Int?>,
    selectedSeason: SeriesSeasonDto?,
) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            seasons.forEach { seasonItem ->
                XtvButton(
                    selected = selectedSeason?.seasonNumber == seasonItem.seasonNumber,
                    onClick = { season.value = seasonItem.seasonNumber },
                ) { Text("Temporada ${seasonItem.seasonNumber}") }
            }
        }
    }
