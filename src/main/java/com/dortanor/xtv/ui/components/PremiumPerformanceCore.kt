/*
 * Builds CapabilityProfile values in two ways. profileFor turns raw device facts (memory class,
 * cores, SDK level, large memory class) into a score and then a PerformanceTier. fromCanonicalTier
 * translates a tier from the performance package into the same local enum. Both paths then pick
 * one fixed preset per tier for stiffness, glow, shadow, specular quality and animation cap, and
 * the two preset tables hold identical numbers. rememberProfile reads the composition's
 * performance profile and reduced-motion flag, and caches the resulting profile until either
 * changes.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortanor.xtv.performance.PerformanceTier as CanonicalPerformanceTier
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.settings.LocalXtvPerformanceProfile

/**
 * Maps device capabilities and canonical performance tiers to immutable capability profiles.
 */
object PremiumPerformanceCore {
    /**
     * Unless forced to 0, the score is memory points plus a flat 20, processor points, an SDK
     * bonus of 0, 8 or 12, and 8 when largeMemoryClass is at least 256. That gives a range of 40
     * to 104.
     */
    fun profileFor(
        lowRam: Boolean,
        memoryClass: Int,
        largeMemoryClass: Int,
        cores: Int,
        sdk: Int,
    ): CapabilityProfile {
        val memoryScore =
            when {
                memoryClass >= 512 -> 40
                memoryClass >= 256 -> 28
                memoryClass >= 192 -> 20
                else -> 12
            }
        // Processor points are 8, 16 or 24. Together with memory points (12 to 40), they make up
        // most of the score.
        val processorScore =
            when {
                cores >= 8 -> 24
                cores >= 4 -> 16
                else -> 8
            }
        // Low-end devices are forced to LOW regardless of score.
        val performanceScore =
            if (lowRam ||
                memoryClass < 128 ||
                (
                    cores <= 2 &&
                        memoryClass <= 128
                )
            ) {
                // Zero is the only way to reach LOW, because an unforced sum is never below 40.
                // LOW therefore comes only from lowRam, memoryClass under 128, or at most two
                // cores with memoryClass of exactly 128.
                0
            } else {
                memoryScore +
                    20 +
                    processorScore +
                    (if (sdk >= 31) 12 else if (sdk >= 29) 8 else 0) +
                    (
                        if (
                            largeMemoryClass >=
                                256
                        ) {
                            8
                        } else {
                            0
                        }
                    )
            }
        // Unforced scores fall into MID at 40–71, HIGH at 72–89 and ULTRA at 90–104. Example:
        // memoryClass 256, 8 cores, SDK 31 and largeMemoryClass 512 give 28+20+24+12+8 = 92, which
        // is ULTRA. memoryClass 192, 4 cores, SDK 29 and largeMemoryClass 256 give 20+20+16+8+8 =
        // 72, which is HIGH.
        val tier =
            when {
                performanceScore <= 0 -> PerformanceTier.LOW
                performanceScore >= 90 -> PerformanceTier.ULTRA
                performanceScore >= 72 -> PerformanceTier.HIGH
                else -> PerformanceTier.MID
            }

        // Only the LOW preset sets reducedMotion; the others keep the default false.
        // fromCanonicalTier repeats these presets value for value. Changing one table alone makes
        // the two paths disagree for the same tier.
        return when (tier) {
            PerformanceTier.LOW ->
                CapabilityProfile(
                    tier = tier,
                    animationStiffness = 0.62f,
                    glowIntensity = 0f,
                    shadowEnabled = false,
                    specularQuality = 0.45f,
                    maxConcurrentAnimatables = 3,
                    reducedMotion = true,
                )
            PerformanceTier.MID ->
                CapabilityProfile(
                    tier = tier,
                    animationStiffness = 0.78f,
                    glowIntensity = 0.45f,
                    shadowEnabled = false,
                    specularQuality = 0.70f,
                    maxConcurrentAnimatables = 5,
                )
            PerformanceTier.HIGH ->
                CapabilityProfile(
                    tier = tier,
                    animationStiffness = 0.92f,
                    glowIntensity = 0.85f,
                    shadowEnabled = true,
                    specularQuality = 0.90f,
                    maxConcurrentAnimatables = 8,
                )
            PerformanceTier.ULTRA ->
                CapabilityProfile(
                    tier = tier,
                    animationStiffness = 1f,
                    glowIntensity = 1f,
                    shadowEnabled = true,
                    specularQuality = 1f,
                    maxConcurrentAnimatables = 12,
                )
        }
    }

    /**
     * Canonical names map one to one, with MEDIUM becoming MID and MAX becoming ULTRA. No device
     * scoring happens on this path.
     */
    fun fromCanonicalTier(
        tier: CanonicalPerformanceTier,
        reduced: Boolean,
    ): CapabilityProfile {
        val internalTier =
            when (tier) {
                CanonicalPerformanceTier.LOW -> PerformanceTier.LOW
                CanonicalPerformanceTier.MEDIUM -> PerformanceTier.MID
                CanonicalPerformanceTier.HIGH -> PerformanceTier.HIGH
                CanonicalPerformanceTier.MAX -> PerformanceTier.ULTRA
            }
        val capability =
            when (internalTier) {
                PerformanceTier.LOW ->
                    CapabilityProfile(
                        tier = internalTier,
                        animationStiffness = 0.62f,
                        glowIntensity = 0f,
                        shadowEnabled = false,
                        specularQuality = 0.45f,
                        maxConcurrentAnimatables = 3,
                        reducedMotion = true,
                    )
                PerformanceTier.MID ->
                    CapabilityProfile(
                        tier = internalTier,
                        animationStiffness = 0.78f,
                        glowIntensity = 0.45f,
                        shadowEnabled = false,
                        specularQuality = 0.70f,
                        maxConcurrentAnimatables = 5,
                    )
                PerformanceTier.HIGH ->
                    CapabilityProfile(
                        tier = internalTier,
                        animationStiffness = 0.92f,
                        glowIntensity = 0.85f,
                        shadowEnabled = true,
                        specularQuality = 0.90f,
                        maxConcurrentAnimatables = 8,
                    )
                PerformanceTier.ULTRA ->
                    CapabilityProfile(
                        tier = internalTier,
                        animationStiffness = 1f,
                        glowIntensity = 1f,
                        shadowEnabled = true,
                        specularQuality = 1f,
                        maxConcurrentAnimatables = 12,
                    )
            }
        // The flag can only be added, never cleared. LOW stays reduced even when reduced is false,
        // and any tier becomes reduced when it is true.
        return capability.copy(reducedMotion = capability.reducedMotion || reduced)
    }

    @Composable
    fun rememberProfile(): CapabilityProfile {
        val canonical = LocalXtvPerformanceProfile.current
        val reduced = HomeMotionEngine.reducedMotion()
        // The cache is keyed only on the tier and the reduced flag. Other fields of the canonical
        // profile can change without rebuilding the result, and the same instance is reused across
        // recompositions.
        return remember(canonical.tier, reduced) { fromCanonicalTier(canonical.tier, reduced) }
    }
}
