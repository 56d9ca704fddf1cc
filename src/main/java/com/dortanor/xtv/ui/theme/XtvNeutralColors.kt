/*
 * Fixed colours for a dark neutral theme, with each role paired with an on-colour for content
 * drawn on it. Every value has full alpha.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Neutral grey palette.
 */
object XtvNeutralColors {
    // Background and surfaces
    val background: Color = Color(0xFF101010)
    /**
     * Surfaces step lighter from background to surface to surfaceVariant, so stacked layers stay
     * apart on the dark base.
     */
    val surface: Color = Color(0xFF1C1C1C)
    val surfaceVariant: Color = Color(0xFF282828)

    // Primary and text
    val primary: Color = Color(0xFFE5E5E5)
    val onPrimary: Color = Color(0xFF171717)
    val onBackground: Color = Color(0xFFF5F5F5)
    val onSurface: Color = Color(0xFFF5F5F5)

    // Secondary / containers
    val secondary: Color = Color(0xFFA3A3A3)
    val onSecondary: Color = Color(0xFF171717)
    val primaryContainer: Color = Color(0xFF404040)
    val onPrimaryContainer: Color = Color(0xFFFAFAFA)
    val secondaryContainer: Color = Color(0xFF303030)
    val onSecondaryContainer: Color = Color(0xFFE5E5E5)

    // Variants and borders
    val onSurfaceVariant: Color = Color(0xFFCCCCCC)
    val border: Color = Color(0xFF808080)
    val borderVariant: Color = Color(0xFF404040)

    // Error / scrim
    val error: Color = Color(0xFFFFB4AB)
    /**
     * The error container is dark with a light on-colour, the reverse of the error and onError
     * pair.
     */
    val onError: Color = Color(0xFF690005)
    val errorContainer: Color = Color(0xFF93000A)
    val onErrorContainer: Color = Color(0xFFFFDAD6)
    val scrim: Color = Color(0xFF000000)
}
