/*
 * Immutable set of theme colours plus a dark flag. contextualPanelColor reads dark, surface, text
 * and secondaryText from it to pick its starting blend and its contrast checks.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color

data class XtvPalette(
    val dark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val primary: Color,
    val onPrimary: Color,
    val text: Color,
    val secondaryText: Color,
    val error: Color,
    val border: Color,
    val selected: Color,
    val focus: Color,
    val onFocus: Color,
    // Accent for the currently playing item.
    val playing: Color,
    // Indicator drawn on `playing`.
    val playingIndicator: Color,
    // Accent for LIVE status chips.
    val live: Color,
)
