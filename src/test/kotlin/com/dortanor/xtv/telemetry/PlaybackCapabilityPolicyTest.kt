package com.dortanor.xtv.telemetry

import com.dortanor.xtv.performance.CodecCapability
import com.dortanor.xtv.performance.PerformanceTier
import com.dortanor.xtv.performance.PlaybackCapabilityPolicy
import com.dortanor.xtv.performance.VideoHardwareCapabilities
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The bitrate estimator's hysteresis and the tiers resolveSnapshot picks from it. */
@RunWith(RobolectricTestRunner::class)
class PlaybackCapabilityPolicyTest {
    private val fullHd = VideoHardwareCapabilities(
        displayWidth = 1920, displayHeight = 1080, isHdrSupported = false,
        codecs = mapOf(
            "avc" to CodecCapability("avc", 1920, 1080, 40_000_000L, true, supports1080p = true, supports720p = true),
            "hevc" to CodecCapability("hevc", 3840, 2160, 60_000_000L, true, supports4k = true, supports1080p = true, supports720p = true),
        ),
    )
    private val policy = PlaybackCapabilityPolicy()
    private fun fresh() = policy.resolveSnapshot(PerformanceTier.HIGH, fullHd, networkKnown = true, sampleAgeMs = 1_000)
    private fun sample(rawBps: Long) = policy.onPassiveSample(1_000, 1_000_000, rawBps)
    private fun after(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    @Test
    fun anUpgradeNeedsThreeRisingSamplesOverThirtySecondsAndPromotesTheFirst() {
        // 7.5, 8.125 and 8.75 Mbps raw are 6.0, 6.5 and 7.0 Mbps after the 20 % margin.
        sample(7_500_000); after(10); sample(8_125_000)
        assertEquals(Triple(1280, 720, 2_500_000L), fresh().let { Triple(it.maxWidth, it.maxHeight, it.maxBitrate) })
        after(25); sample(8_750_000)
        val upgraded = fresh()
        // 4K needs a 4K display, so the 1080p tier applies, capped by the promoted 6 Mbps.
        assertEquals(Triple(1920, 1080, 6_000_000L), Triple(upgraded.maxWidth, upgraded.maxHeight, upgraded.maxBitrate))
        assertEquals(listOf("avc", "hevc"), upgraded.supportedCodecs)
    }

    @Test
    fun aDropAppliesAtOnceDownToTheFloorAndAStaleSampleResetsTheEstimate() {
        sample(400_000)
        val low = fresh()
        assertEquals(Triple(960, 540, 500_000L), Triple(low.maxWidth, low.maxHeight, low.maxBitrate))
        // At that rate only AVC is advertised, though the device decodes HEVC too.
        assertEquals(listOf("avc"), low.supportedCodecs)

        val stale = policy.resolveSnapshot(PerformanceTier.HIGH, fullHd, networkKnown = true, sampleAgeMs = 120_001)
        assertEquals(listOf(1280, 720, 2_500_000, -1), listOf(stale.maxWidth, stale.maxHeight, stale.maxBitrate.toInt(), stale.sampleAgeMs.toInt()))
        assertEquals(false, stale.networkKnown)
        // The reset brought the estimate back to 2.5 Mbps: a fresh resolve is at 720p again.
        assertEquals(720, fresh().maxHeight)
    }
}
