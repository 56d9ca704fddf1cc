/*
 * Ends live playback when the surrounding disposable effect is disposed, but only if the
 * coordinator is still in the live domain.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.DisposableEffectResult
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackCoordinator

internal class EpgScreenLiveDisposable(
    private val liveCoordinator: PlaybackCoordinator,
) : DisposableEffectResult {
    override fun dispose() {
        // The domain is read at dispose time, so playback that has moved to another domain is left
        // running.
        if (liveCoordinator.playbackState.value.domain == ContentDomain.LIVE) {
            liveCoordinator.exitLivePlayback()
        }
    }
}
