/*
 * Decides when the player keeps buffering and when it may start playback, using a buffer policy
 * that selectProfile can swap at any time. A VOD policy hands both decisions to a
 * DefaultLoadControl built with the same durations as the VOD policy. Preview and live policies
 * apply their own thresholds. Allocation, back-buffer, preloading and lifecycle calls always go to
 * the delegate.
 */
package com.dortanor.xtv.player

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultAllocator

class AdaptivePlaybackLoadControl : LoadControl {

    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    private val delegate = DefaultLoadControl.Builder()
        .setAllocator(allocator)
        .setBufferDurationsMs(15000, 50000, 1500, 5000)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    /**
     * Volatile so a profile set from another thread is seen by the loading checks. It starts as
     * VOD because NONE falls through to the VOD branch.
     */
    @Volatile
    private var policy: BufferDurations = BufferPolicy.forPlayback(ContentDomain.NONE, PlaybackMode.INACTIVE)
    private var isLoading = false

    val selectedProfile: BufferProfile
        get() = policy.profile

    /**
     * Clearing isLoading drops the old profile's hysteresis, so loading resumes only once the
     * buffer falls below the new minimum.
     */
    fun selectProfile(profile: BufferDurations) {
        policy = profile
        isLoading = false
    }

    override fun getAllocator(): Allocator =
        delegate.allocator

    override fun onPrepared(playerId: PlayerId) = delegate.onPrepared(playerId)

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>
    ) = delegate.onTracksSelected(parameters, trackGroups, trackSelections)

    override fun onStopped(playerId: PlayerId) = delegate.onStopped(playerId)

    override fun onReleased(playerId: PlayerId) = delegate.onReleased(playerId)

    override fun getBackBufferDurationUs(playerId: PlayerId): Long =
        delegate.getBackBufferDurationUs(playerId)

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean =
        delegate.retainBackBufferFromKeyframe(playerId)

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // Reads the field once, so the profile check and the thresholds come from the same policy
        // even if selectProfile runs meanwhile.
        val policy = this.policy
        if (policy.profile == BufferProfile.VOD) return delegate.shouldContinueLoading(parameters)
        // Hysteresis, shown with live numbers: below 5,000 ms it loads, at 15,000 ms it stops, and
        // at 10,000 ms it repeats its last decision. Microseconds are truncated to milliseconds.
        isLoading = BufferPolicy.shouldContinueLoading(
            policy = policy,
            bufferedDurationMs = parameters.bufferedDurationUs / 1000L,
            wasLoading = isLoading
        )
        return isLoading
    }

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        val policy = this.policy
        if (policy.profile == BufferProfile.VOD) return delegate.shouldStartPlayback(parameters)
        // After a rebuffer the larger threshold applies: 2,000 ms instead of 1,000 for live, and
        // 750 instead of 250 for preview.
        val startThresholdMs = if (parameters.rebuffering) {
            policy.bufferForPlaybackAfterRebufferMs
        } else {
            policy.bufferForPlaybackMs
        }
        return parameters.bufferedDurationUs / 1000L >= startThresholdMs
    }

    override fun shouldContinuePreloading(
        timeline: Timeline,
        mediaPeriodId: MediaSource.MediaPeriodId,
        bufferedDurationUs: Long
    ): Boolean = delegate.shouldContinuePreloading(timeline, mediaPeriodId, bufferedDurationUs)
}
