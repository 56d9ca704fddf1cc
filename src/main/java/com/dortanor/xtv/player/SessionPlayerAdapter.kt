/*
 * Wraps a Player so a media session sees the app's own playback state instead of the wrapped
 * player's. The available commands are worked out again from the state and foreground lambdas on
 * every query, and each transport call is checked against them before it is passed to
 * PlayerSystemCommands along with a position. The current item, metadata and timeline windows are
 * rebuilt from the UI state, while playlist edits, prepare and release do nothing. Because the
 * commands depend on outside state, commandsChanged must be called after the state or foreground
 * flag changes so that registered listeners learn the new set.
 */
package com.dortanor.xtv.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.ForwardingTimeline

/** Exposes the app's playback state to a media session and routes its commands through [PlayerSystemCommands]. */
@OptIn(UnstableApi::class)
class SessionPlayerAdapter(
    player: Player,
    private val state: () -> PlayerUiState,
    private val foreground: () -> Boolean,
    private val commands: PlayerSystemCommands
) : ForwardingPlayer(player) {

    /**
     * Listeners are also kept here, in insertion order and without duplicates, because
     * commandsChanged notifies them directly rather than through the wrapped player.
     */
    private val observers = linkedSetOf<Player.Listener>()
    override fun addListener(listener: Player.Listener) { observers += listener; super.addListener(listener) }
    override fun removeListener(listener: Player.Listener) { observers -= listener; super.removeListener(listener) }
    /**
     * The command set is computed once and shared by all listeners; iterating a copy lets a
     * listener remove itself during the callback without breaking the loop.
     */
    fun commandsChanged() { val commands = availableCommands; observers.toList().forEach { it.onAvailableCommandsChanged(commands) } }

    override fun getAvailableCommands(): Player.Commands = Player.Commands.Builder().addAll(
        Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE, Player.COMMAND_GET_MEDIA_ITEMS_METADATA,
        Player.COMMAND_GET_AUDIO_ATTRIBUTES, Player.COMMAND_GET_VOLUME, Player.COMMAND_GET_DEVICE_VOLUME,
        Player.COMMAND_GET_TEXT, Player.COMMAND_GET_TRACKS
    )
        .also { builder ->
            val current = state()
            // In the background, or with no content, only the read-only getters are offered, so
            // every transport call is dropped by run.
            if (foreground() && current.domain != ContentDomain.NONE) {
                builder.addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP)
                // Seeking needs a positive duration and is never offered for live content; for
                // example, on-demand content with durationMs 0 gets play/pause and stop but no
                // seek.
                if (current.domain != ContentDomain.LIVE && current.durationMs > 0)
                    builder.addAll(Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                // Live content always offers next and previous, whatever the episode flags say.
                if (current.domain == ContentDomain.LIVE || current.hasNextEpisode)
                    builder.addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                if (current.domain == ContentDomain.LIVE || current.hasPreviousEpisode)
                    builder.addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            }
        }.build()

    override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

    /**
     * A command whose permission is not currently available is silently dropped; commands that do
     * not use a position get 0.
     */
    private fun run(command: PlayerSystemCommand, permission: Int, position: Long = 0) {
        if (isCommandAvailable(permission)) commands.execute(command, position)
    }
    override fun play() = run(PlayerSystemCommand.PLAY, Player.COMMAND_PLAY_PAUSE)
    override fun pause() = run(PlayerSystemCommand.PAUSE, Player.COMMAND_PLAY_PAUSE)
    override fun setPlayWhenReady(playWhenReady: Boolean) { if (playWhenReady) play() else pause() }
    override fun stop() = run(PlayerSystemCommand.STOP, Player.COMMAND_STOP)
    /**
     * The target is clamped to [0, duration], and a negative duration counts as 0; with a duration
     * of 60_000, a request for 75_000 becomes 60_000 and -5_000 becomes 0.
     */
    override fun seekTo(positionMs: Long) = run(PlayerSystemCommand.SEEK, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, positionMs.coerceIn(0, state().durationMs.coerceAtLeast(0)))
    /**
     * Only index 0 is honoured, since the session is shown a single item.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) { if (mediaItemIndex == 0) seekTo(positionMs) }
    override fun seekToDefaultPosition() = seekTo(0)
    override fun seekToDefaultPosition(mediaItemIndex: Int) { if (mediaItemIndex == 0) seekToDefaultPosition() }
    /**
     * The step is a fixed 10 seconds; from position 4_000 this asks for -6_000, which seekTo
     * clamps to 0.
     */
    override fun seekBack() = seekTo(state().currentPositionMs - 10_000)
    override fun seekForward() = seekTo(state().currentPositionMs + 10_000)
    override fun seekToNext() = run(PlayerSystemCommand.NEXT, Player.COMMAND_SEEK_TO_NEXT)
    override fun seekToNextMediaItem() = seekToNext()
    override fun seekToPrevious() = run(PlayerSystemCommand.PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS)
    override fun seekToPreviousMediaItem() = seekToPrevious()
    /**
     * Session controllers cannot replace the content, prepare it or release the wrapped player,
     * because these calls do nothing.
     */
    override fun setMediaItem(mediaItem: MediaItem) = Unit
    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) = Unit
    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) = Unit
    override fun setMediaItems(mediaItems: List<MediaItem>) = Unit
    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) = Unit
    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) = Unit
    override fun prepare() = Unit
    override fun release() = Unit

    private fun publicItem(): MediaItem? {
        val uiState = state()
        val id = uiState.contentId ?: return null
        if (uiState.domain == ContentDomain.NONE) return null
        // The media id joins the domain name and the content id; for example, domain LIVE with id
        // "42" gives "LIVE::42".
        return MediaItem.Builder()
            .setMediaId("${uiState.domain}::$id")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(uiState.title)
                    .setSubtitle(uiState.subtitle)
                    .setIsPlayable(true)
                    .build()
            )
            .build()
    }

    // Report the app's current item and metadata instead of the wrapped player's media items.
    override fun getCurrentMediaItem(): MediaItem? = publicItem()
    override fun getMediaItemAt(index: Int): MediaItem {
        // The count comes from the wrapped player, and an out-of-range index throws
        // IllegalStateException.
        check(index in 0 until mediaItemCount)
        return publicItem() ?: MediaItem.EMPTY
    }
    override fun getMediaMetadata(): MediaMetadata = publicItem()?.mediaMetadata ?: MediaMetadata.EMPTY
    override fun getPlaylistMetadata(): MediaMetadata = MediaMetadata.EMPTY

    /**
     * The wrapped timeline's periods and durations are kept and only each window's item is
     * replaced; an empty timeline is returned unchanged.
     */
    override fun getCurrentTimeline(): Timeline {
        val actual = super.getCurrentTimeline()
        if (actual.isEmpty) return actual
        return object : ForwardingTimeline(actual) {
            override fun getWindow(windowIndex: Int, window: Timeline.Window, defaultPositionProjectionUs: Long):
                Timeline.Window = super.getWindow(windowIndex, window, defaultPositionProjectionUs).also {
                    it.mediaItem = publicItem() ?: MediaItem.EMPTY
                    // The manifest is cleared so that the wrapped player's manifest is not exposed
                    // next to the replaced item.
                    it.manifest = null
                }
        }
    }
}
