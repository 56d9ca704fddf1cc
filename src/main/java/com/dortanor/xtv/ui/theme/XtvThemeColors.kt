/*
 * Lower-case accessors for the theme. Each colour reads the palette currently provided through
 * LocalXtvPalette (dark or light, as chosen by XtvTheme from the experience settings), the same
 * slot the capitalised getters in Color.kt read. Secondary repeats primary, as in the TV colour
 * schemes, and success uses the palette's playing-indicator green.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Typography

val xtvDarkPalette: XtvPalette get() = XtvDarkPalette

val xtvLightPalette: XtvPalette get() = XtvLightPalette

val xtvTypography: Typography get() = XtvTypography

val xtvIsDark: Boolean
    @Composable get() = LocalXtvPalette.current.dark

val xtvBackground: Color
    @Composable get() = LocalXtvPalette.current.background

val xtvSurface: Color
    @Composable get() = LocalXtvPalette.current.surface

val xtvSurfaceVariant: Color
    @Composable get() = LocalXtvPalette.current.surfaceVariant

val xtvPrimary: Color
    @Composable get() = LocalXtvPalette.current.primary

val xtvSecondary: Color
    @Composable get() = LocalXtvPalette.current.primary

val xtvTextPrimary: Color
    @Composable get() = LocalXtvPalette.current.text

val xtvTextSecondary: Color
    @Composable get() = LocalXtvPalette.current.secondaryText

val xtvError: Color
    @Composable get() = LocalXtvPalette.current.error

val xtvSuccess: Color
    @Composable get() = LocalXtvPalette.current.playingIndicator

val xtvFocusBorder: Color
    @Composable get() = LocalXtvPalette.current.border

val xtvFocusBackground: Color
    @Composable get() = LocalXtvPalette.current.selected

val xtvPlayingBackground: Color
    @Composable get() = LocalXtvPalette.current.playing

val xtvPlayingIndicator: Color
    @Composable get() = LocalXtvPalette.current.playingIndicator

val xtvLiveRed: Color
    @Composable get() = LocalXtvPalette.current.live
