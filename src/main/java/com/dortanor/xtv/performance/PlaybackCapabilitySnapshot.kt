/*
 * Holds a serializable record of what the device can play back: tier, resolution and bitrate
 * ceilings, codec list, whether the network is known, sample age, and optional per-codec limits.
 * It can go through kotlinx.serialization, or be flattened by toMap into nested plain maps keyed
 * by property name.
 */
package com.dortanor.xtv.performance

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackCapabilitySnapshot(
    val profileVersion: Int = 1,
    val deviceTier: String,
    val maxWidth: Int,
    val maxHeight: Int,
    val maxBitrate: Long,
    val supportedCodecs: List<String>,
    val networkKnown: Boolean,
    val sampleAgeMs: Long,
    val codecLimits: Map<String, CodecCapability> = emptyMap()
) {
    /**
     * Builds a new map on each call; profileVersion is 1 unless given, and empty codecLimits
     * yields an empty nested map.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "profileVersion" to profileVersion,
            "deviceTier" to deviceTier,
            "maxWidth" to maxWidth,
            "maxHeight" to maxHeight,
            "maxBitrate" to maxBitrate,
            "supportedCodecs" to supportedCodecs,
            "networkKnown" to networkKnown,
            "sampleAgeMs" to sampleAgeMs,
            "codecLimits" to codecLimits.mapValues { entry ->
                val capability = entry.value
                // Each CodecCapability becomes its own map, so the result nests only maps, lists
                // and primitive values.
                mapOf(
                    "maxWidth" to capability.maxWidth,
                    "maxHeight" to capability.maxHeight,
                    "maxBitrate" to capability.maxBitrate,
                    "isHardwareAccelerated" to capability.isHardwareAccelerated,
                    "supports4k" to capability.supports4k,
                    "supports1080p" to capability.supports1080p,
                    "supports720p" to capability.supports720p
                )
            }
        )
    }
}
