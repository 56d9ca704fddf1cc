/*
 * Renders one season pill per list index, labelled with that item's season number. A pill is shown
 * as selected when its season number equals that of season. The click lambda is remembered per
 * callback and item, so recomposition reuses it.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortanor.xtv.data.network.SeriesSeasonDto

class SeasonPillItem(
    private val items: List<SeriesSeasonDto>,
    private val season: SeriesSeasonDto?,
    private val onSeasonSelected: (SeriesSeasonDto) -> Unit,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]

        XtvPill(
            "Temporada ${item.seasonNumber}",
            item.seasonNumber == season?.seasonNumber,
            remember(onSeasonSelected, item) { { onSeasonSelected(item) } },
        )
    }
}
