// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.ColorScheme as Material3ColorScheme

/**
 * The TV color roles. Unlike material3's scheme it has [border] and [borderVariant] in place of
 * outline and outlineVariant. Built with [darkColorScheme] or [lightColorScheme].
 */
@Stable
class ColorScheme internal constructor(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val inversePrimary: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiary: Color,
    val onTertiary: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val surfaceTint: Color,
    val inverseSurface: Color,
    val inverseOnSurface: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val border: Color,
    val borderVariant: Color,
    val scrim: Color,
    internal val isDark: Boolean,
)

// Slots the app leaves out take material3's baseline values.
private val Material3Dark = androidx.compose.material3.darkColorScheme()
private val Material3Light = androidx.compose.material3.lightColorScheme()

/** A dark scheme; every slot not passed keeps material3's dark baseline color. */
fun darkColorScheme(
    primary: Color = Material3Dark.primary,
    onPrimary: Color = Material3Dark.onPrimary,
    primaryContainer: Color = Material3Dark.primaryContainer,
    onPrimaryContainer: Color = Material3Dark.onPrimaryContainer,
    inversePrimary: Color = Material3Dark.inversePrimary,
    secondary: Color = Material3Dark.secondary,
    onSecondary: Color = Material3Dark.onSecondary,
    secondaryContainer: Color = Material3Dark.secondaryContainer,
    onSecondaryContainer: Color = Material3Dark.onSecondaryContainer,
    tertiary: Color = Material3Dark.tertiary,
    onTertiary: Color = Material3Dark.onTertiary,
    tertiaryContainer: Color = Material3Dark.tertiaryContainer,
    onTertiaryContainer: Color = Material3Dark.onTertiaryContainer,
    background: Color = Material3Dark.background,
    onBackground: Color = Material3Dark.onBackground,
    surface: Color = Material3Dark.surface,
    onSurface: Color = Material3Dark.onSurface,
    surfaceVariant: Color = Material3Dark.surfaceVariant,
    onSurfaceVariant: Color = Material3Dark.onSurfaceVariant,
    surfaceTint: Color = primary,
    inverseSurface: Color = Material3Dark.inverseSurface,
    inverseOnSurface: Color = Material3Dark.inverseOnSurface,
    error: Color = Material3Dark.error,
    onError: Color = Material3Dark.onError,
    errorContainer: Color = Material3Dark.errorContainer,
    onErrorContainer: Color = Material3Dark.onErrorContainer,
    border: Color = Material3Dark.outline,
    borderVariant: Color = Material3Dark.outlineVariant,
    scrim: Color = Material3Dark.scrim,
): ColorScheme = ColorScheme(
    primary, onPrimary, primaryContainer, onPrimaryContainer, inversePrimary,
    secondary, onSecondary, secondaryContainer, onSecondaryContainer,
    tertiary, onTertiary, tertiaryContainer, onTertiaryContainer,
    background, onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant, surfaceTint,
    inverseSurface, inverseOnSurface, error, onError, errorContainer, onErrorContainer,
    border, borderVariant, scrim, isDark = true,
)

/** A light scheme; every slot not passed keeps material3's light baseline color. */
fun lightColorScheme(
    primary: Color = Material3Light.primary,
    onPrimary: Color = Material3Light.onPrimary,
    primaryContainer: Color = Material3Light.primaryContainer,
    onPrimaryContainer: Color = Material3Light.onPrimaryContainer,
    inversePrimary: Color = Material3Light.inversePrimary,
    secondary: Color = Material3Light.secondary,
    onSecondary: Color = Material3Light.onSecondary,
    secondaryContainer: Color = Material3Light.secondaryContainer,
    onSecondaryContainer: Color = Material3Light.onSecondaryContainer,
    tertiary: Color = Material3Light.tertiary,
    onTertiary: Color = Material3Light.onTertiary,
    tertiaryContainer: Color = Material3Light.tertiaryContainer,
    onTertiaryContainer: Color = Material3Light.onTertiaryContainer,
    background: Color = Material3Light.background,
    onBackground: Color = Material3Light.onBackground,
    surface: Color = Material3Light.surface,
    onSurface: Color = Material3Light.onSurface,
    surfaceVariant: Color = Material3Light.surfaceVariant,
    onSurfaceVariant: Color = Material3Light.onSurfaceVariant,
    surfaceTint: Color = primary,
    inverseSurface: Color = Material3Light.inverseSurface,
    inverseOnSurface: Color = Material3Light.inverseOnSurface,
    error: Color = Material3Light.error,
    onError: Color = Material3Light.onError,
    errorContainer: Color = Material3Light.errorContainer,
    onErrorContainer: Color = Material3Light.onErrorContainer,
    border: Color = Material3Light.outline,
    borderVariant: Color = Material3Light.outlineVariant,
    scrim: Color = Material3Light.scrim,
): ColorScheme = ColorScheme(
    primary, onPrimary, primaryContainer, onPrimaryContainer, inversePrimary,
    secondary, onSecondary, secondaryContainer, onSecondaryContainer,
    tertiary, onTertiary, tertiaryContainer, onTertiaryContainer,
    background, onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant, surfaceTint,
    inverseSurface, inverseOnSurface, error, onError, errorContainer, onErrorContainer,
    border, borderVariant, scrim, isDark = false,
)

/**
 * The material3 scheme with the same colors (border becomes outline), so material3 components
 * drawn inside the TV theme follow it. Slots TV has no counterpart for (surfaceContainer…) keep
 * material3's baseline for the matching dark or light mode.
 */
internal fun ColorScheme.toMaterial3(): Material3ColorScheme =
    (if (isDark) Material3Dark else Material3Light).copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        inversePrimary = inversePrimary,
        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiary,
        onTertiary = onTertiary,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = onTertiaryContainer,
        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        surfaceTint = surfaceTint,
        inverseSurface = inverseSurface,
        inverseOnSurface = inverseOnSurface,
        error = error,
        onError = onError,
        errorContainer = errorContainer,
        onErrorContainer = onErrorContainer,
        outline = border,
        outlineVariant = borderVariant,
        scrim = scrim,
    )
