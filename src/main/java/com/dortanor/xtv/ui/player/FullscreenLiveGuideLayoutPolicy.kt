/*
 * Returns one fixed layout for the fullscreen live guide; the two column weights sum to 1.0.
 */
package com.dortanor.xtv.ui.player

fun fullscreenLiveGuideLayout(): FullscreenLiveGuideLayout = FullscreenLiveGuideLayout(
    widthFraction = 0.56f,
    heightFraction = 0.56f,
    surfaceAlpha = 0.50f,
    channelListWeight = 0.52f,
    detailsWeight = 0.48f,
    rowHeightDp = 42f,
    logoSizeDp = 32f,
)
