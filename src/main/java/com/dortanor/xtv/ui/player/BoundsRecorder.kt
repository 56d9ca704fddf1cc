/*
 * Layout callback that keeps a per-episode map of card rectangles current.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

import com.dortanor.xtv.data.network.EpisodeDto

// Registra el rectángulo en coordenadas de raíz de cada card.
private class BoundsRecorder(
    private val bounds: MutableMap<String, Rect>,
    private val episode: EpisodeDto
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(it: LayoutCoordinates) {
        // Runs after each placement and overwrites the entry for this id, so the map holds only
        // the latest bounds.
        bounds[episode.id] = it.boundsInRoot()
    }
}
