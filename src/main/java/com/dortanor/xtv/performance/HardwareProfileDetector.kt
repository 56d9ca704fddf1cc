/*
 * Sorts the device into a PerformanceTier using its RAM, SDK level, core count and Build
 * identifier strings, then maps that tier to a fixed AdaptivePerformanceProfile. resolveProfile
 * calls detectDeviceTier unless a tier is forced. Detection runs once per process: the result is
 * stored in a volatile field and returned on every later call, whatever context is passed.
 */
package com.dortanor.xtv.performance

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

object HardwareProfileDetector {

    private const val TAG = "XTV_HARDWARE_PROFILE"

    /**
     * Holds the first detected tier and is never cleared, so detection is not repeated. It is
     * volatile so that a value written on one thread is seen by others.
     */
    @Volatile
    private var cachedDetectedTier: PerformanceTier? = null

    fun detectDeviceTier(context: Context): PerformanceTier {
        cachedDetectedTier?.let { return it }

        val appContext = context.applicationContext
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        val memoryInfo = ActivityManager.MemoryInfo()
        // If the service lookup returns null, totalMem stays 0, so totalRamMb is 0 and the device
        // falls into LOW.
        activityManager?.getMemoryInfo(memoryInfo)

        // Converts bytes to MiB by integer division, so 2,147,483,648 bytes gives 2048.
        val totalRamMb = memoryInfo.totalMem / (1024 * 1024)
        val isLowRamDevice = activityManager?.isLowRamDevice ?: false
        val sdkInt = Build.VERSION.SDK_INT
        val cores = Runtime.getRuntime().availableProcessors()

        val hardwareName = Build.HARDWARE.lowercase()
        val boardName = Build.BOARD.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()

        // All three names were lowercased, so these substring checks ignore case. A match only
        // blocks the HIGH branch and plays no part in LOW or MAX.
        val isLegacyChip = hardwareName.contains("rtd") ||
                           hardwareName.contains("realtek") ||
                           boardName.contains("rtd") ||
                           boardName.contains("realtek") ||
                           hardwareName.contains("meson") ||
                           boardName.contains("meson") ||
                           hardwareName.contains("mt58") ||
                           hardwareName.contains("mt56") ||
                           manufacturer.contains("tcl") ||
                           manufacturer.contains("cvte")

        // Branches are checked in order and the first match wins, so low RAM always gives LOW even
        // on a fast chip. For example, 3000 MB, SDK 30 and 4 cores is not LOW but is short of
        // MAX's 3600 MB, so it becomes HIGH, or MEDIUM if isLegacyChip is true.
        val detectedTier = when {
            isLowRamDevice || totalRamMb < 1800 || (sdkInt <= 28 && totalRamMb < 2200) -> {
                PerformanceTier.LOW
            }
            // MAX needs at least 4000 MB unless the hardware name contains "tegra" or "tensor",
            // which lowers the floor to 3600 MB.
            totalRamMb >= 3600 && sdkInt >= 31 && cores >= 6 &&
                (hardwareName.contains("tegra") ||
                 hardwareName.contains("tensor") ||
                 totalRamMb >= 4000) -> {
                PerformanceTier.MAX
            }
            totalRamMb >= 2400 && sdkInt >= 30 && cores >= 4 && !isLegacyChip -> {
                PerformanceTier.HIGH
            }
            else -> PerformanceTier.MEDIUM
        }

        Log.i(TAG, "detected_tier=${detectedTier} ram_mb=${totalRamMb} sdk=${sdkInt} cores=${cores} hw=${hardwareName} mfr=${manufacturer} legacy=${isLegacyChip}")

        cachedDetectedTier = detectedTier
        return detectedTier
    }

    /**
     * A non-null tierOverride skips detection and leaves the cache untouched. Each tier maps to
     * fixed arguments, and all tiers share the same surface mode.
     */
    fun resolveProfile(context: Context, tierOverride: PerformanceTier? = null): AdaptivePerformanceProfile {
        val targetTier = tierOverride ?: detectDeviceTier(context)
        val safeSurface = PlaybackSurfacePolicy.initialMode

        return when (targetTier) {
            PerformanceTier.LOW -> AdaptivePerformanceProfile(
                PerformanceTier.LOW,
                safeSurface,
                false,
                false,
                0L,
                0,
                false,
                1.0f,
                0f,
                false,
                10,
                50L
            )
            PerformanceTier.MEDIUM -> AdaptivePerformanceProfile(
                PerformanceTier.MEDIUM,
                safeSurface,
                false,
                false,
                1_200L,
                180,
                false,
                1.0f,
                2f,
                false,
                15,
                100L
            )
            PerformanceTier.HIGH -> AdaptivePerformanceProfile(
                PerformanceTier.HIGH,
                safeSurface,
                false,
                true,
                650L,
                350,
                true,
                1.03f,
                6f,
                true,
                20,
                250L
            )
            PerformanceTier.MAX -> AdaptivePerformanceProfile(
                PerformanceTier.MAX,
                safeSurface,
                false,
                true,
                300L,
                600,
                true,
                1.06f,
                10f,
                true,
                25,
                500L
            )
        }
    }
}
