/*
 * Builds an episode's tray menu state from its id, whether it was opened by holding and its
 * recorded on-screen bounds, then reports that the menu opened.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import com.dortanor.xtv.data.network.EpisodeDto

internal class EpisodeMenuToggle(
    private val episode: EpisodeDto,
    private val bounds: Map<String, Rect>,
    private val onMenuChanged: (Boolean) -> Unit,
    private val menu: MutableState<EpisodeTrayMenu?>,
) : (Boolean) -> Unit {
    override fun invoke(held: Boolean) {
        // Episodes with no recorded bounds fall back to Rect.Zero.
        menu.value = EpisodeTrayMenu(episode.id, held, bounds[episode.id] ?: Rect.Zero)
        onMenuChanged(true)
    }
}
