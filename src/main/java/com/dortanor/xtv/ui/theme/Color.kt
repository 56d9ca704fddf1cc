/*
 * Defines a dark and a light palette and exposes each palette slot through composable getters that
 * read whichever palette is currently provided through LocalXtvPalette. Callers read colors
 * through these getters rather than the palette objects, so providing a different palette higher
 * in the tree switches every color at once. When no provider is present, the dark palette is used.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Dark palette; onPrimary and onFocus reuse the background color, so content on primary and focus
 * fills stays readable.
 */
internal val XtvDarkPalette = XtvPalette(
    dark = true,
    background = Color(0xFF0B1016),
    surface = Color(0xFF171E27),
    surfaceVariant = Color(0xFF252E39),
    primary = Color(0xFF25BCE5),
    onPrimary = Color(0xFF0B1016),
    text = Color(0xFFF5F7FA),
    secondaryText = Color(0xFFB8C2CC),
    error = Color(0xFFFF7C86),
    border = Color(0xFFF5F7FA),
    selected = Color(0xFF334252),
    focus = Color(0xFFF5F7FA),
    onFocus = Color(0xFF0B1016),
    playing = Color(0xFF132E29),
    playingIndicator = Color(0xFF58DCA6),
    live = Color(0xFFFF7777),
)

/**
 * Light palette; the primary and border slots share one color.
 */
internal val XtvLightPalette = XtvPalette(
    dark = false,
    background = Color(0xFFF4F6F8),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFE4EAF0),
    primary = Color(0xFF006780),
    onPrimary = Color.White,
    text = Color(0xFF10212E),
    secondaryText = Color(0xFF495665),
    error = Color(0xFFB42337),
    border = Color(0xFF006780),
    selected = Color(0xFFD4EAF2),
    focus = Color(0xFF102936),
    onFocus = Color.White,
    playing = Color(0xFFE1F4EC),
    playingIndicator = Color(0xFF006D46),
    live = Color(0xFFB92735),
)

/**
 * With a static local, a change in the provided value recomposes the whole subtree under the
 * provider instead of tracking single readers; the lambda gives the fallback when no provider
 * exists.
 */
internal val LocalXtvPalette = staticCompositionLocalOf { XtvDarkPalette }

val XtvIsDark: Boolean
    /**
     * The getter must be composable because CompositionLocal.current may only be read during
     * composition.
     */
    @Composable
    get() = LocalXtvPalette.current.dark

val XtvBackground: Color
    @Composable
    get() = LocalXtvPalette.current.background

val XtvSurface: Color
    @Composable
    get() = LocalXtvPalette.current.surface

val XtvSurfaceVariant: Color
    @Composable
    get() = LocalXtvPalette.current.surfaceVariant

val XtvPrimary: Color
    @Composable
    get() = LocalXtvPalette.current.primary

val XtvOnPrimary: Color
    @Composable
    get() = LocalXtvPalette.current.onPrimary

val XtvTextPrimary: Color
    @Composable
    get() = LocalXtvPalette.current.text

val XtvTextSecondary: Color
    @Composable
    get() = LocalXtvPalette.current.secondaryText

val XtvError: Color
    @Composable
    get() = LocalXtvPalette.current.error

/**
 * Reads the border slot.
 */
val XtvFocusBorder: Color
    @Composable
    get() = LocalXtvPalette.current.border

/**
 * Reads the selected slot, not focus.
 */
val XtvFocusBackground: Color
    @Composable
    get() = LocalXtvPalette.current.selected

/**
 * Reads the focus slot.
 */
val XtvFocusSurface: Color
    @Composable
    get() = LocalXtvPalette.current.focus

val XtvOnFocus: Color
    @Composable
    get() = LocalXtvPalette.current.onFocus

val XtvPlayingBackground: Color
    @Composable
    get() = LocalXtvPalette.current.playing

val XtvPlayingIndicator: Color
    @Composable
    get() = LocalXtvPalette.current.playingIndicator

val XtvLiveRed: Color
    @Composable
    get() = LocalXtvPalette.current.live
