/*
 * Maps a content domain and playback mode to one of three fixed buffer profiles. It also decides
 * loading with hysteresis between the minimum and maximum buffer.
 */
package com.dortanor.xtv.player

object BufferPolicy {
    private val preview = BufferDurations(BufferProfile.PREVIEW, 1_500, 5_000, 250, 750)
    private val live = BufferDurations(BufferProfile.LIVE, 5_000, 15_000, 1_000, 2_000)
    private val vod = BufferDurations(BufferProfile.VOD, 15_000, 50_000, 1_500, 5_000)

    /**
     * Live previews get the smallest buffers and other live modes get the live profile. Every
     * non-live domain, NONE included, gets VOD.
     */
    fun forPlayback(domain: ContentDomain, mode: PlaybackMode): BufferDurations = when {
        domain == ContentDomain.LIVE && mode == PlaybackMode.PREVIEW -> preview
        domain == ContentDomain.LIVE -> live
        domain == ContentDomain.VOD_MOVIE || domain == ContentDomain.VOD_SERIES -> vod
        else -> vod
    }

    /**
     * Rapid zapping forces the preview profile whatever the mode.
     */
    fun forLiveTune(mode: PlaybackMode, rapidZapping: Boolean): BufferDurations =
        if (rapidZapping) preview else forPlayback(ContentDomain.LIVE, mode)

    fun shouldContinueLoading(policy: BufferDurations, bufferedDurationMs: Long, wasLoading: Boolean): Boolean =
        when {
            bufferedDurationMs < policy.minBufferMs -> true
            bufferedDurationMs >= policy.maxBufferMs -> false
            else -> wasLoading
        }
}
