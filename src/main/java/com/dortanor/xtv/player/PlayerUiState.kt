package com.dortanor.xtv.player

/**
 * Full UI state of the player.
 */
data class PlayerUiState(
    // ── Session identity ──────────────────────────────────────────────────────
    val status: PlayerStatus = PlayerStatus.IDLE,
    val domain: ContentDomain = ContentDomain.NONE,
    val mode: PlaybackMode = PlaybackMode.INACTIVE,
    val contentId: String? = null,
    val seriesId: String? = null,
    val title: String? = null,
    val subtitle: String? = null,

    // ── Stream metadata ───────────────────────────────────────────────────────
    val streamUrl: String? = null,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPositionMs: Long = 0L,
    val isLiveStream: Boolean = false,

    // ── Tracks ────────────────────────────────────────────────────────────────
    val audioTracks: List<TrackInfo> = emptyList(),
    val subtitleTracks: List<TrackInfo> = emptyList(),
    val selectedAudioTrackId: String? = null,
    val selectedSubtitleTrackId: String? = null,

    // ── Error ─────────────────────────────────────────────────────────────────
    val fatalError: String? = null,

    // ── Live TV specific ──────────────────────────────────────────────────────
    val focusedChannelId: String? = null,
    val previewCandidateChannelId: String? = null,
    val previewingChannelId: String? = null,
    val playingChannelId: String? = null,
    val firstFrameRendered: Boolean = false,

    // ── Navigation context ────────────────────────────────────────────────────
    val originSurface: String = "HOME",
    val currentRequestId: String? = null,
    val currentSessionId: String? = null,

    // ── Retry / recovery ──────────────────────────────────────────────────────
    val retryCount: Int = 0,

    // ── Series specific ───────────────────────────────────────────────────────
    val hasPreviousEpisode: Boolean = false,
    val hasNextEpisode: Boolean = false,

    // ── Buffer profile ────────────────────────────────────────────────────────
    val bufferProfile: BufferProfile = BufferProfile.VOD
) {
    /** True while the player reports PLAYING. */
    val isPlaying: Boolean get() = status == PlayerStatus.PLAYING
}
