/*
 * Renders a titled horizontal row of poster cards for the first five demo movies. Clicking a
 * poster asks the PlaybackCoordinator to play that movie by its id and title.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvSectionTitle
import com.dortanor.xtv.ui.components.XtvPosterCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import com.dortanor.xtv.player.PlaybackCoordinator

@Composable
internal fun DemoFavoriteMoviesSection(coordinator: PlaybackCoordinator) {
    XtvSectionTitle("Películas en Mi Lista")
    TvLazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        val myListMovies = DemoCatalog.movies.take(5)
        // The subtitle keeps only the tagline text before the first " ·", or the whole tagline if
        // it has none. Using ushr 1 on gradientIndex keeps it non-negative, so a hashCode of -2 gives
        // 2147483647.
        items(myListMovies) { title ->
            XtvPosterCard(
                title = title.title,
                metadata = "${title.year} · ${title.tagline.substringBefore(" ·")}",
                gradientIndex = title.id.hashCode() ushr 1,
                onClick = { coordinator.playMovie(title.id, title.title) },
                badge = "GUARDADO",
            )
        }
    }
}
