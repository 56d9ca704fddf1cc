package com.dortanor.xtv.ui.epg

/**
 * Width fractions for three live panes; liveZoneShares makes them sum to one.
 */
data class LiveZoneShares(
    val categories: Float,
    val channels: Float,
    val preview: Float,
)
