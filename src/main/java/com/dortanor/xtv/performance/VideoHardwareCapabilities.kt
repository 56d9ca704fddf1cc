/*
 * Describes what the device's video hardware can handle: display size, per-codec limits keyed by
 * codec name, HDR support, and when and how long the probe ran. When the codec map is empty, the
 * derived maxima fall back to 1280x720 and 2.5 Mbps, the same limits the conservative fallback
 * instance declares.
 */
package com.dortanor.xtv.performance

data class VideoHardwareCapabilities(
    val displayWidth: Int,
    val displayHeight: Int,
    val codecs: Map<String, CodecCapability>,
    val isHdrSupported: Boolean,
    val probeDurationMs: Long = 0,
    val probeTimestampMs: Long = System.currentTimeMillis()
) {
    val supportedCodecs: List<String>
        get() = codecs.keys.toList()

    /**
     * Each maximum is taken on its own, so width, height and bitrate may come from different
     * codecs.
     */
    val maxDecoderWidth: Int
        get() = codecs.values.maxOfOrNull { it.maxWidth } ?: 1280

    val maxDecoderHeight: Int
        get() = codecs.values.maxOfOrNull { it.maxHeight } ?: 720

    val maxDecoderBitrate: Long
        get() = codecs.values.maxOfOrNull { it.maxBitrate } ?: 2_500_000

    companion object {
        val CONSERVATIVE_FALLBACK = VideoHardwareCapabilities(
            displayWidth = 1280,
            displayHeight = 720,
            codecs = mapOf(
                "avc" to CodecCapability(
                    "avc",
                    1280,
                    720,
                    2_500_000L,
                    true,
                    false,
                    false,
                    true
                )
            ),
            isHdrSupported = false,
            probeDurationMs = 0,
            probeTimestampMs = 0
        )
    }
}
