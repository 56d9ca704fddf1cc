/*
 * Shows a fixed live-match hero banner whose primary and secondary buttons both tune the same HDR
 * sports channel through the playback coordinator.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvHero
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.dortanor.xtv.player.PlaybackCoordinator

@Composable
fun TvLazyListItemScope.DemoSportsHeroItem(coordinator: PlaybackCoordinator) {
    // Keyed on coordinator, so a new coordinator yields a new lambda; otherwise both buttons share
    // one stable instance across recompositions.
    val playElClasico = remember(coordinator) {
        {
            coordinator.tuneLiveChannel(
                channelId = "sports_elclasico",
                channelName = "Real Madrid vs FC Barcelona",
            )
        }
    }
    // The "EN DIRECTO" badge text marks the banner as live.
    XtvHero(
        badge = "EVENTO CENTRAL  ·  EN DIRECTO",
        title = "Real Madrid vs FC Barcelona",
        metadata = "LaLiga EA Sports  ·  Estadio Santiago Bernabéu  ·  4K HDR",
        description = "El Clásico más esperado de la temporada se juega en vivo con señal multipantalla y comentarios en alta definición.",
        onPlay = playElClasico,
        onDetails = playElClasico,
    )
}
