/*
 * Ties the keep-screen-on window flag to the host lifecycle: starting reports the host as
 * foreground and follows playback state, setting or clearing the flag on each emission, while
 * stopping or destroying cancels that job and clears the flag.
 */
package com.dortanor.xtv.ui.player

import android.view.Window
import android.view.WindowManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dortanor.xtv.player.PlaybackCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps a screen on only while [PlaybackCoordinator] reports a playback state that calls for it
 * inside a foreground host.
 */
internal class PlayerLifecycleBinding(
    private val window: Window,
    private val coordinator: PlaybackCoordinator,
    private val scope: CoroutineScope,
) : DefaultLifecycleObserver {
    private var observation: Job? = null

    override fun onStart(owner: LifecycleOwner) {
        coordinator.onHostForegroundChanged(true)
        // Cancels any earlier collector, so a repeated start never leaves two jobs toggling the
        // flag.
        observation?.cancel()
        observation = scope.launch {
            // collectLatest drops an unfinished update when a newer state arrives, so the flag
            // follows the latest state.
            coordinator.playbackState.collectLatest { state ->
                if (playerKeepsScreenOn(true, state.mode, state.status)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    clear()
                }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        observation?.cancel()
        observation = null
        clear()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        observation?.cancel()
        // Clears the flag even if onStop never ran, since cancelling the job alone would leave it
        // set.
        clear()
    }

    private fun clear() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
