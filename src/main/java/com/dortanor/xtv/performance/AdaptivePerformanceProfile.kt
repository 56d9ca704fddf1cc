/*
 * Bundles surface, blur, motion, depth, shadow and cache settings with the PerformanceTier they
 * belong to, as one immutable data value compared by its fields.
 */
package com.dortanor.xtv.performance

data class AdaptivePerformanceProfile(
    val tier: PerformanceTier,
    val surfaceMode: SurfaceMode,
    val useZOrderMediaOverlay: Boolean,
    val enableSoftwareBlur: Boolean,
    val ambientDebounceMillis: Long,
    val motionDurationMillis: Int,
    val enableDepthScale: Boolean,
    val depthScaleFactor: Float,
    val cardElevationDp: Float,
    val enableDynamicShadows: Boolean,
    val memoryCachePercent: Int,
    val diskCacheSizeMb: Long,
)
