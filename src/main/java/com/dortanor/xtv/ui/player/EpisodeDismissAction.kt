/*
 * Passes dismiss an EpisodePlayAction for this episode, which, when invoked, calls onDismiss and
 * then onPlay with the episode id.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.network.EpisodeDto

internal class EpisodeDismissAction(
    private val dismiss: (() -> Unit) -> Unit,
    private val onDismiss: () -> Unit,
    private val onPlay: (String, Boolean) -> Unit,
    private val episode: EpisodeDto,
) : () -> Unit {
    override fun invoke() {
        dismiss(EpisodePlayAction(onDismiss, onPlay, episode))
    }
}
