/*
 * Renders a titled horizontal row of resume cards, one per DemoCatalog.continueWatching entry.
 * Each card shows its progress and starts playback through the coordinator when clicked, with the
 * title's kind choosing between episode and movie playback.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvWideCard
import com.dortanor.xtv.ui.components.XtvSectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import com.dortanor.xtv.player.PlaybackCoordinator

/** Fila "Continuar viendo". */
private class ContinueWatchingSection(
    private val coordinator: PlaybackCoordinator,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: TvLazyListItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            XtvSectionTitle("Continuar viendo")
            TvLazyRow(
                contentPadding = PaddingValues(start = 4.dp, end = 24.dp, top = 6.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Each entry is destructured into a title and its progress. The click lambda is
                // remembered per title and coordinator, so it stays the same across
                // recompositions.
                items(
                    items = DemoCatalog.continueWatching,
                ) { (title, progress) ->
                    val onClick = remember(title, coordinator) {
                        {
                            // Only an exact "series" kind takes the episode path, passing title.id
                            // as both ids and a fixed "Episodio 1" label. Every other kind,
                            // including unexpected values, plays as a movie.
                            if (title.kind == "series") {
                                coordinator.playEpisode(title.id, title.id, title.title, "Episodio 1")
                            } else {
                                coordinator.playMovie(title.id, title.title)
                            }
                        }
                    }
                    // ushr 1 clears the sign bit, so the seed is never negative: a hash of -2
                    // becomes 2147483647, while 10 becomes 5.
                    XtvWideCard(
                        title = title.title,
                        subtitle = title.tagline,
                        gradientIndex = title.id.hashCode() ushr 1,
                        onClick = onClick,
                        badge = "REANUDAR",
                        progress = progress,
                    )
                }
            }
        }
    }
}
