package com.dortanor.xtv.ui.components

/** Immutable capability profile. */
data class CapabilityProfile(
    val tier: PerformanceTier,
    val animationStiffness: Float,
    val glowIntensity: Float,
    val shadowEnabled: Boolean,
    val specularQuality: Float,
    val maxConcurrentAnimatables: Int,
    val reducedMotion: Boolean = false,
)
