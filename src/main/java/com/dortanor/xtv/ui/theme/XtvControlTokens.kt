/*
 * Shared dimensions, corner radii, focus scale factors and alpha values for controls, which
 * callers read directly as constants.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.unit.dp

object XtvControlTokens {
    val actionHeight = 40.dp
    val actionRadius = 12.dp
    val cardRadius = 12.dp
    val screenInset = 32.dp
    val cardGap = 16.dp
    val sectionGap = 24.dp
    val panelRadius = 20.dp
    val menuActionRadius = 12.dp
    val liveChannelHeight = 48.dp
    val liveCategoryMinHeight = 38.dp
    val channelLogoWidth = 36.dp
    val channelLogoHeight = 36.dp
    /**
     * Scales above 1 enlarge a focused element, so 1.04 grows a card by four percent.
     */
    const val CardFocusScale = 1.04f
    const val ButtonFocusScale = 1.06f
    const val FocusMillis = 140
    const val GuidePanelAlpha = 0.30f
    const val GuideInsetAlpha = 0.20f
}
