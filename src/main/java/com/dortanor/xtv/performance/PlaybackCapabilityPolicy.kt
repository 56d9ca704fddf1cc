/*
 * Turns passive bandwidth samples into a smoothed effective bitrate and combines it with device
 * codec and display limits to produce playback limit snapshots. onPassiveSample lowers the
 * estimate at once but raises it only after a confirmed run of higher samples. resolveSnapshot
 * reads that estimate when the network sample is fresh and picks a resolution tier. Otherwise it
 * resets the estimator and returns fixed conservative limits. Both methods share the four
 * estimator fields under one lock, so any resolve without a fresh sample throws away upgrade
 * progress that earlier samples built up.
 */
package com.dortanor.xtv.performance

import android.os.SystemClock

/**
 * Single policy authority for playback capability resolution.
 *
 * Owns adaptive bitrate estimation (safety margin + hysteresis) and produces
 * immutable [PlaybackCapabilitySnapshot] instances.
 *
 * Thread-safe: estimator state is guarded by an internal lock.
 */
class PlaybackCapabilityPolicy {

    companion object {
        // Maximum resolution when there is no reliable network sample.
        const val CONSERVATIVE_MAX_WIDTH = 1280
        const val CONSERVATIVE_MAX_HEIGHT = 720
        // Maximum bitrate when there is no reliable network sample.
        const val CONSERVATIVE_MAX_BITRATE = 2_500_000L

        // Bitrate thresholds (bps) for resolution upgrades.
        const val BITRATE_THRESHOLD_720P = 1_800_000L
        const val BITRATE_THRESHOLD_1080P = 4_500_000L
        const val BITRATE_THRESHOLD_4K = 14_000_000L

        // Adaptive bitrate estimator parameters.
        // The 0.80 safety margin leaves 20 % headroom below the raw estimate.
        internal const val SAFETY_MARGIN_RATIO = 0.80f
        // Samples older than this are considered non-reliable.
        internal const val MAX_SAMPLE_AGE_MS = 120_000L
        // Downgrades and floor enforcement apply immediately.
        // Higher candidates must be confirmed by three consecutive, non-decreasing
        // samples spanning at least 30 seconds.
        internal const val MIN_STABLE_SAMPLES_TO_UPGRADE = 3
        internal const val MIN_STABILIZATION_WINDOW_MS = 30_000L
        internal const val BITRATE_FLOOR_MIN = 500_000L
    }

    /**
     * Lets the tier selection return width, height, bitrate and codec list together so they can be
     * destructured in one statement.
     */
    private data class Quadruple<A, B, C, D>(
        val first: A, val second: B, val third: C, val fourth: D
    )

    /**
     * Guards all four estimator fields, so a candidate and its count and timestamp always change
     * together.
     */
    private val lock = Any()

    /**
     * Starts at the conservative cap. Before any sample, a fresh-network resolve sees 2,500,000
     * bps, which is above the 720p threshold of 1,800,000 bps.
     */
    @Volatile private var effectiveBitrate: Long = CONSERVATIVE_MAX_BITRATE
    /**
     * Zero means no upgrade candidate is pending; a real candidate is always above
     * effectiveBitrate, which never drops below the floor.
     */
    private var candidateHigherBitrate: Long = 0L
    private var stableSampleCount: Int = 0
    /**
     * Uses the elapsedRealtime clock, so the 30 s window is unaffected by wall-clock changes.
     */
    private var firstCandidateTimestampMs: Long = 0L

    /**
     * Record a passive playback sample for adaptive bitrate estimation.
     *
     * @param elapsedMs        time since initial buffering, in milliseconds (unused)
     * @param bytesTransferred approximate bytes transferred (unused)
     * @param rawBitrateEstimate raw bandwidth estimate (bps)
     */
    fun onPassiveSample(
        elapsedMs: Int,
        bytesTransferred: Long,
        rawBitrateEstimate: Long,
    ) {
        // Zero or negative estimates are ignored entirely; they neither lower the bitrate nor
        // disturb a pending candidate.
        if (rawBitrateEstimate <= 0L) return

        // For example, a raw 10,000,000 bps becomes 8,000,000 bps.
        val safeEstimate = (rawBitrateEstimate * SAFETY_MARGIN_RATIO).toLong()
        val nowMs = SystemClock.elapsedRealtime()

        synchronized(lock) {
            when {
                // For example, effective 2,500,000 and raw 1,000,000 give safe 800,000, which
                // becomes the new value. Raw 400,000 gives safe 320,000, which is raised to the
                // 500,000 floor. Any downgrade also cancels a pending upgrade.
                safeEstimate < effectiveBitrate -> {
                    // Degradations and floor enforcement are immediate.
                    effectiveBitrate = maxOf(safeEstimate, BITRATE_FLOOR_MIN)
                    candidateHigherBitrate = 0L
                    stableSampleCount = 0
                    firstCandidateTimestampMs = 0L
                }
                // A sample exactly equal to the current bitrate matches neither branch and leaves
                // the candidate state untouched.
                safeEstimate > effectiveBitrate -> {
                    // A sample lower than the pending candidate, but still above the effective
                    // bitrate, restarts the run with that lower value as the new candidate.
                    if (
                        candidateHigherBitrate != 0L &&
                        safeEstimate >= candidateHigherBitrate
                    ) {
                        stableSampleCount++
                        val sustainedMs = nowMs - firstCandidateTimestampMs
                        // If three samples arrive inside 30 s, the count keeps growing, and the
                        // first qualifying sample after 30 s triggers the upgrade.
                        if (
                            stableSampleCount >= MIN_STABLE_SAMPLES_TO_UPGRADE &&
                            sustainedMs >= MIN_STABILIZATION_WINDOW_MS
                        ) {
                            // Promotes the first candidate value, not the latest one. For example,
                            // safe samples of 6.0M at 0 s, 6.5M at 10 s and 7.0M at 35 s set the
                            // effective bitrate to 6,000,000.
                            effectiveBitrate = candidateHigherBitrate
                            candidateHigherBitrate = 0L
                            stableSampleCount = 0
                            firstCandidateTimestampMs = 0L
                        }
                    } else {
                        candidateHigherBitrate = safeEstimate
                        stableSampleCount = 1
                        firstCandidateTimestampMs = nowMs
                    }
                }
            }
        }
    }

    /**
     * Resolve an immutable [PlaybackCapabilitySnapshot] from the current inputs.
     *
     * @param deviceTier            pre-classified device performance tier
     * @param hardwareCaps          full hardware capability profile
     * @param networkKnown          true when a reliable network sample is available
     * @param sampleAgeMs           age of the network sample in milliseconds
     */
    fun resolveSnapshot(
        deviceTier: PerformanceTier,
        hardwareCaps: VideoHardwareCapabilities,
        networkKnown: Boolean,
        sampleAgeMs: Long,
    ): PlaybackCapabilitySnapshot {
        val tierName = deviceTier.name

        // Negative ages and ages over 120,000 ms both fall through to the conservative path.
        if (networkKnown && sampleAgeMs in 0..MAX_SAMPLE_AGE_MS) {
            val currentEffectiveBitrate: Long
            // The bitrate is read once, so every tier comparison below uses the same value even if
            // samples arrive meanwhile.
            synchronized(lock) {
                // Use the adaptive estimate from passive playback samples.
                currentEffectiveBitrate = effectiveBitrate
            }

            // Detect hardware-accelerated 4K-capable codecs.
            val fourK4kCodecs = hardwareCaps.codecs.values.filter {
                it.supports4k && it.isHardwareAccelerated
            }
            // 4K needs a hardware-accelerated 4K codec and a display of at least 3840x2160. The
            // 1080p check does not require hardware acceleration.
            val supports4kRuntime =
                fourK4kCodecs.isNotEmpty() &&
                    hardwareCaps.displayWidth >= 3840 &&
                    hardwareCaps.displayHeight >= 2160

            // Detect 1080p codecs.
            val codecs1080p = hardwareCaps.codecs.values.filter { it.supports1080p }
            val supports1080pRuntime =
                codecs1080p.isNotEmpty() &&
                    hardwareCaps.displayWidth >= 1920 &&
                    hardwareCaps.displayHeight >= 1080

            // Detect 720p codecs.
            val codecs720p = hardwareCaps.codecs.values.filter { it.supports720p }

            // Resolve max dimensions and bitrate from the effective bitrate
            // and the codec/display capabilities.
            val (maxW, maxH, maxBr, codecsForTier) = when {
                // Tiers are tried from highest to lowest. For example, an effective 10,000,000 bps
                // on a 1080p-capable device without 4K gives 1920x1080 with the bitrate capped at
                // 8,000,000.
                supports4kRuntime && currentEffectiveBitrate >= BITRATE_THRESHOLD_4K -> {
                    Quadruple(
                        3840, 2160,
                        minOf(currentEffectiveBitrate, 25_000_000L),
                        fourK4kCodecs.map { it.codec }
                    )
                }
                supports1080pRuntime && currentEffectiveBitrate >= BITRATE_THRESHOLD_1080P -> {
                    Quadruple(
                        1920, 1080,
                        minOf(currentEffectiveBitrate, 8_000_000L),
                        codecs1080p.map { it.codec }
                    )
                }
                // The 720p tier does not check the display size; the clamp below limits it to the
                // display.
                codecs720p.isNotEmpty() && currentEffectiveBitrate >= BITRATE_THRESHOLD_720P -> {
                    Quadruple(
                        1280, 720,
                        minOf(currentEffectiveBitrate, 4_000_000L),
                        codecs720p.map { it.codec }
                    )
                }
                else -> {
                    // Low bandwidth: prefer AVC and use a fixed conservative
                    // resolution rather than the device codec max.
                    val conservativeCodecs = if (hardwareCaps.codecs.containsKey("avc")) {
                        // Restricts the codec list to AVC when the device reports an "avc" entry.
                        // Otherwise it uses every supported codec.
                        listOf("avc")
                    } else {
                        hardwareCaps.supportedCodecs
                    }
                    Quadruple(
                        960,
                        540,
                        maxOf(currentEffectiveBitrate, BITRATE_FLOOR_MIN),
                        conservativeCodecs,
                    )
                }
            }

            // Clamp to the display size and the decoder bitrate limit.
            val effectiveMaxWidth = minOf(maxW, hardwareCaps.displayWidth)
            val effectiveMaxHeight = minOf(maxH, hardwareCaps.displayHeight)
            // For example, a 4K tier bitrate of 25,000,000 on a decoder limited to 20,000,000
            // becomes 20,000,000.
            val effectiveMaxBitrate = minOf(maxBr, hardwareCaps.maxDecoderBitrate)

            // An empty codec list for the tier becomes a list holding only "avc", so the snapshot
            // never advertises no codecs.
            val safeSupportedCodecs = codecsForTier.ifEmpty { listOf("avc") }

            return PlaybackCapabilitySnapshot(
                profileVersion = 1,
                deviceTier = tierName,
                maxWidth = effectiveMaxWidth,
                maxHeight = effectiveMaxHeight,
                maxBitrate = effectiveMaxBitrate,
                supportedCodecs = safeSupportedCodecs,
                networkKnown = true,
                sampleAgeMs = maxOf(0L, sampleAgeMs),
                codecLimits = hardwareCaps.codecs,
            )
        }

        // No reliable network sample or invalid timestamp:
        // use strict conservative defaults clamped to verified decoder limits.
        synchronized(lock) {
            // Starts over from the conservative bitrate. After this, the next fresh resolve begins
            // at 2,500,000, and any upgrade again needs three samples over 30 s.
            effectiveBitrate = CONSERVATIVE_MAX_BITRATE
            candidateHigherBitrate = 0L
            stableSampleCount = 0
            firstCandidateTimestampMs = 0L
        }

        // The AVC decoder limits are used when present; otherwise the device-wide decoder limits
        // apply.
        val avcCodec = hardwareCaps.codecs["avc"]
        // For example, a 1920-wide display with an AVC maximum of 4096 gives min(1280, 1920) =
        // 1280.
        val conservativeMaxWidth = minOf(
            CONSERVATIVE_MAX_WIDTH,
            minOf(
                hardwareCaps.displayWidth,
                avcCodec?.maxWidth ?: hardwareCaps.maxDecoderWidth,
            ),
        )
        val conservativeMaxHeight = minOf(
            CONSERVATIVE_MAX_HEIGHT,
            minOf(
                hardwareCaps.displayHeight,
                avcCodec?.maxHeight ?: hardwareCaps.maxDecoderHeight,
            ),
        )
        // The bitrate is capped at 2,500,000 or the AVC (or decoder) maximum, whichever is lower.
        val conservativeMaxBitrate = minOf(
            CONSERVATIVE_MAX_BITRATE,
            avcCodec?.maxBitrate ?: hardwareCaps.maxDecoderBitrate,
        )
        val safeFallback = hardwareCaps.supportedCodecs.ifEmpty {
            listOf("avc")
        }

        // A sample age of -1 marks that no network sample was used.
        return PlaybackCapabilitySnapshot(
            profileVersion = 1,
            deviceTier = tierName,
            maxWidth = conservativeMaxWidth,
            maxHeight = conservativeMaxHeight,
            maxBitrate = conservativeMaxBitrate,
            supportedCodecs = safeFallback,
            networkKnown = false,
            sampleAgeMs = -1L,
            codecLimits = hardwareCaps.codecs,
        )
    }
}
