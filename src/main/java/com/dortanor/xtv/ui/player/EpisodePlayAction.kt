/*
 * Dismisses first, then plays the episode by id, always passing false as the flag.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.network.EpisodeDto

internal class EpisodePlayAction(
    private val onDismiss: () -> Unit,
    private val onPlay: (String, Boolean) -> Unit,
    private val episode: EpisodeDto,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onPlay(episode.id, false)
    }
}
