/*
 * Renders a titled horizontal row of resume cards, one per entry of DemoCatalog.continueWatching,
 * where each entry pairs a title with its progress. Clicking a card starts playback through the
 * shared PlaybackCoordinator.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import com.dortanor.xtv.player.PlaybackCoordinator

private class ContinueWatchingSection(
    private val coordinator: PlaybackCoordinator,
) : @Composable TvLazyListItemScope.() -> Unit {
    @Composable
    override fun invoke(item: TvLazyListItemScope) {
        DemoSectionTitle("Continuar viendo")
        TvLazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            items(
                count = DemoCatalog.continueWatching.size,
            ) { index ->
                val (title, progress) = DemoCatalog.continueWatching[index]
                // The seed is the id's hash shifted right unsigned by one, which clears the sign
                // bit so it is never negative: a hash of -2 gives 2147483647.
                DemoWideCard(
                    title = title.title,
                    subtitle = title.tagline,
                    seed = title.id.hashCode().ushr(1),
                    actionLabel = "REANUDAR",
                    progress = progress,
                    onClick = {
                        if (title.kind == "series") {
                            // Only kind "series" takes this path, resuming at "Episodio 1" with
                            // the title id passed in both id slots.
                            coordinator.playEpisode(title.id, title.id, title.title, "Episodio 1")
                        } else {
                            // Every other kind, including unrecognised ones, plays as a movie.
                            coordinator.playMovie(title.id, title.title)
                        }
                    },
                )
            }
        }
    }
}
