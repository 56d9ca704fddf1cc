/*
 * Builds a lazy-list item with a section title over a horizontal row of poster cards, one per
 * matched title, each starting playback through the coordinator.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvSectionTitle
import com.dortanor.xtv.ui.components.XtvPosterCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator

@OptIn(ExperimentalTvMaterial3Api::class)
private fun matchedTitlesItem(coordinator: PlaybackCoordinator, matchedTitles: List<Title>): @Composable TvLazyListItemScope.() -> Unit = {
	XtvSectionTitle("Películas y Series")
	TvLazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp),) {
		// The subtitle keeps only the tagline text before the first " ·", or all of it if absent:
		// "Drama · 2h" shows "Drama".
		items(matchedTitles) { t: Title -> XtvPosterCard(title = t.title, metadata = "${t.year} · ${t.tagline.substringBefore(" ·")}", gradientIndex = t.id.hashCode() ushr 1, onClick = {
			if (t.kind == "series") {
				// Only the kind "series" takes this branch, passing t.id as both first arguments
				// with a fixed episode label; every other kind plays as a movie.
				coordinator.playEpisode(t.id, t.id, t.title, "Episodio 1")
			} else {
				coordinator.playMovie(t.id, t.title)
			}
		}, badge = t.kind.uppercase()) }
	}
}
