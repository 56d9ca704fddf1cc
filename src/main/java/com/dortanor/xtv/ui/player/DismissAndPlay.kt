/*
 * Callback that first runs onDismiss, then starts playback of the stored episode by id, passing
 * false as the second argument.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.network.EpisodeDto

internal class DismissAndPlay(
    private val onDismiss: Function0<Unit>,
    private val onPlay: Function2<String, Boolean, Unit>,
    private val episode: EpisodeDto
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
        onPlay(episode.id, false)
    }
}
