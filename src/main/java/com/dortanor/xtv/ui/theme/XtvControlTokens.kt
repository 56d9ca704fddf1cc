/*
 * Shared dimensions, corner radii, focus scale factors and alpha values for controls, which
 * callers read directly as constants.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.unit.dp

object XtvControlTokens {
    val ActionHeight = 40.dp
    val ActionRadius = 12.dp
    val CardRadius = 12.dp
    val ScreenInset = 32.dp
    val CardGap = 16.dp
    val SectionGap = 24.dp
    val PanelRadius = 20.dp
    val MenuActionRadius = 12.dp
    val LiveChannelHeight = 48.dp
    val LiveCategoryMinHeight = 38.dp
    val ChannelLogoWidth = 36.dp
    val ChannelLogoHeight = 36.dp
    /**
     * Scales above 1 enlarge a focused element, so 1.04 grows a card by four percent.
     */
    const val CardFocusScale = 1.04f
    const val ButtonFocusScale = 1.06f
    const val FocusMillis = 140
    const val GuidePanelAlpha = 0.30f
    const val GuideInsetAlpha = 0.20f
}
