/*
 * Describes the fullscreen guide's size fractions, surface alpha, column weights and row and logo
 * dp.
 */
package com.dortanor.xtv.ui.player

data class FullscreenLiveGuideLayout(
    val widthFraction: Float,
    val heightFraction: Float,
    val surfaceAlpha: Float,
    val channelListWeight: Float,
    val detailsWeight: Float,
    val rowHeightDp: Float,
    val logoSizeDp: Float,
)
