/*
 * Renders a titled, horizontally scrolling row of the series in DemoCatalog, one card per title,
 * and writes the clicked title into the shared selectedTitle state.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvSectionTitle
import com.dortanor.xtv.ui.components.XtvPosterCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items

import com.dortanor.xtv.data.Title

@Composable
fun TvLazyListItemScope.SeriesSection(selectedTitle: MutableState<Title?>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        XtvSectionTitle("Series del Momento", "${DemoCatalog.series.size} TEMPORADAS")
        TvLazyRow(
            contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 24.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Ids are the lazy-list keys and must be unique. The subtitle keeps the tagline only
            // up to its first " ·", or all of it if that is absent: year 2020 with "Drama · Crime"
            // gives "2020 · Drama". The ushr 1 clears the sign bit so gradientIndex is never
            // negative, e.g. a hash of -2 becomes 2147483647.
            items(DemoCatalog.series, key = { it.id }) { title ->
                XtvPosterCard(
                    title = title.title,
                    metadata = "${title.year} · ${title.tagline.substringBefore(" ·")}",
                    gradientIndex = title.id.hashCode() ushr 1,
                    onClick = { selectedTitle.value = title },
                    badge = "SERIE",
                )
            }
        }
    }
}
