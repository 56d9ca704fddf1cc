/*
 * Renders a titled, horizontally scrolling row of the movies in DemoCatalog as one item of an
 * outer TV lazy list, and hands the shared selectedTitle state to every card.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvPosterCard
import com.dortanor.xtv.ui.components.XtvSectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items

import com.dortanor.xtv.data.Title

@Composable
fun TvLazyListItemScope.MoviesSection(selectedTitle: MutableState<Title?>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The count label comes from the list size, so an empty catalog shows 0 before the word.
        XtvSectionTitle("Películas Recomendadas", "${DemoCatalog.movies.size} TÍTULOS")
        TvLazyRow(
            contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 24.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Each id is the lazy-list key, so ids must be unique within the list or composition
            // fails.
            items(DemoCatalog.movies, key = { it.id }) { title ->
                moviesItemContent(title, selectedTitle)
            }
        }
    }
}

/** One movie poster; a click makes it the selected title. */
@Composable
private fun moviesItemContent(title: Title, selectedTitle: MutableState<Title?>) {
    XtvPosterCard(
        title = title.title,
        metadata = "${title.year} · ${title.tagline.substringBefore(" ·")}",
        gradientIndex = title.id.hashCode() ushr 1,
        onClick = remember(title, selectedTitle) { DemoMoviesTitleSelect(title, selectedTitle) },
        badge = "4K HDR",
    )
}
