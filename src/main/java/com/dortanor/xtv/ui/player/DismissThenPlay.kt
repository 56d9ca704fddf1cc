/*
 * Hands dismiss a DismissAndPlay as its callback, so invoking this runs only dismiss; onDismiss
 * and onPlay run whenever dismiss calls that callback.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.network.EpisodeDto

internal class DismissThenPlay(
    private val dismiss: Function1<Function0<Unit>, Unit>,
    private val onDismiss: Function0<Unit>,
    private val onPlay: Function2<String, Boolean, Unit>,
    private val episode: EpisodeDto
) : Function0<Unit> {
    override fun invoke() {
        dismiss(DismissAndPlay(onDismiss, onPlay, episode))
    }
}
