/*
 * Divides width among categories, channels and preview. At 960dp, spread is 0.5, giving 0.205,
 * 0.325 and 0.47.
 */
package com.dortanor.xtv.ui.epg

fun liveZoneShares(availableWidthDp: Float): LiveZoneShares {
    val spread = ((availableWidthDp - 640f) / 640f).coerceIn(0f, 1f)
    val categories = .20f + spread * .01f
    val channels = .32f + spread * .01f
    return LiveZoneShares(categories, channels, 1f - categories - channels)
}
