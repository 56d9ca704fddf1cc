/*
 * Renders a promotional hero row item with fixed texts and wires its two buttons. Play starts the
 * first movie of DemoCatalog through the coordinator, and info stores that same movie into the
 * shared selectedTitle state for other code to read.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvHero
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator

/** Hero promocional. */
private class DemoHeroItem(
    private val coordinator: PlaybackCoordinator,
    private val selectedTitle: MutableState<Title?>,
) {
    @Composable
    fun invoke(scope: TvLazyListItemScope) {
        // Keyed on coordinator, so the same play lambda survives recompositions. The movie is
        // looked up on each click, and first() throws if the movie list is empty.
        val playHeroTitle = remember(coordinator) {
            {
                DemoCatalog.movies.first().let { heroMovie ->
                    coordinator.playMovie(heroMovie.id, heroMovie.title)
                }
            }
        }
        XtvHero(
            badge = "ESTRENO EXCLUSIVO  ·  4K UHD  ·  HDR10+",
            title = "Horizonte de Fuego",
            metadata = "2026  ·  2h 18m  ·  Ciencia Ficción  ·  Dolby Atmos  ·  ⭐ 9.4",
            description = "En un futuro post-apocalíptico, la última tripulación de exploración " +
                "desciende sobre el núcleo planetario para salvar a la humanidad.",
            onPlay = playHeroTitle,
            onDetails = {
                selectedTitle.value = DemoCatalog.movies.first()
            },
            focusPrimaryAction = true,
        )
    }
}
