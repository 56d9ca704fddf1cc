/*
 * Exposes the player to media controllers through a MediaSession built on an adapter that reads
 * state from the coordinator and routes transport commands back to it. Controllers connect only
 * when trusted or from the app's own package, and requests to add media items always fail. The
 * owner calls update whenever coordinator state may have changed the available commands, and
 * release when done.
 */
package com.dortanor.xtv.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommands
import com.dortanor.xtv.ui.MainActivity
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackMediaSessionBridge(
    context: Context,
    player: Player,
    coordinator: PlaybackCoordinator
) {
    /**
     * Last command set pushed to controllers; it is null until the first update, so that call
     * always publishes.
     */
    private var previous: Player.Commands? = null
    private val adapter = SessionPlayerAdapter(
        player = player,
        state = { coordinator.playbackState.value },
        foreground = { coordinator.isForeground },
        commands = { command, position -> when (command) {
            // Play while in the error state triggers a manual retry instead of resuming.
            PlayerSystemCommand.PLAY -> if (coordinator.playbackState.value.status == PlayerStatus.ERROR) coordinator.manualRetry() else coordinator.play()
            PlayerSystemCommand.PAUSE -> coordinator.pause()
            PlayerSystemCommand.SEEK -> coordinator.seekTo(position)
            // Live content maps next and previous to channel zapping, while other domains move
            // between episodes.
            PlayerSystemCommand.NEXT -> if (coordinator.playbackState.value.domain == ContentDomain.LIVE) coordinator.channelUp() else coordinator.playNextEpisode()
            PlayerSystemCommand.PREVIOUS -> if (coordinator.playbackState.value.domain == ContentDomain.LIVE) coordinator.channelDown() else coordinator.playPreviousEpisode()
            PlayerSystemCommand.STOP -> coordinator.stop()
        } }
    )
    val session = MediaSession.Builder(context, adapter)
        .setSessionActivity(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .setCallback(object : MediaSession.Callback {
            override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
                return if (controller.isTrusted || controller.packageName == context.packageName) {
                    // Grants no custom session commands, only the adapter's current player
                    // commands.
                    MediaSession.ConnectionResult.accept(SessionCommands.EMPTY, adapter.availableCommands)
                } else {
                    MediaSession.ConnectionResult.reject()
                }
            }

            override fun onAddMediaItems(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>
            ): ListenableFuture<MutableList<MediaItem>> {
                // Rejects every externally supplied media item, so controllers cannot start
                // arbitrary content.
                return Futures.immediateFailedFuture(SecurityException("Contenido externo no permitido"))
            }
        })
        .build()

    fun update() {
        val current = adapter.availableCommands
        // Skips the adapter notification and the per-controller push when the command set is
        // unchanged.
        if (current == previous) return
        previous = current
        adapter.commandsChanged()
        session.connectedControllers.forEach { controller -> session.setAvailableCommands(controller, SessionCommands.EMPTY, current) }
    }

    fun release() { session.release() }
}
