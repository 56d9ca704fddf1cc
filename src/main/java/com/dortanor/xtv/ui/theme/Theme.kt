/*
 * Builds the app's TV Material theme from its palettes. Each palette becomes a TV color scheme,
 * and XtvTheme then works out the dark mode and performance profile from the stored experience
 * settings. XtvTheme publishes the experience, profile, palette and an enlarged density through
 * composition locals, then wraps the content in MaterialTheme. A flag local makes sure the text
 * enlargement is applied only once when themes are nested. XtvVideoTheme always uses the dark
 * palette and scheme, with no density change and no experience locals.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ColorScheme
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Shapes
import androidx.tv.material3.darkColorScheme
import androidx.tv.material3.lightColorScheme

import com.dortanor.xtv.performance.HardwareProfileDetector
import com.dortanor.xtv.ui.settings.LocalXtvExperience
import com.dortanor.xtv.ui.settings.LocalXtvPerformanceProfile
import com.dortanor.xtv.ui.settings.rememberXtvExperience

/**
 * Both schemes are built once, when the file is first loaded, not on each recomposition.
 */
private val XtvTvDarkScheme = xtvDarkPalette.tvScheme()

private val XtvTvLightScheme = xtvLightPalette.tvScheme()

/**
 * The palette's dark flag picks the builder. Secondary repeats primary, text serves as both
 * onBackground and onSurface, and any slot not passed keeps the builder's default.
 */
private fun XtvPalette.tvScheme(): ColorScheme = if (dark) {
    darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        secondary = primary,
        onSecondary = onPrimary,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = secondaryText,
        error = error,
        border = border,
    )
} else {
    lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        secondary = primary,
        onSecondary = onPrimary,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = secondaryText,
        error = error,
        border = border,
    )
}

/**
 * Radii run from 4 to 24 dp. The themes in this file pass XtvShapes instead.
 */
val XtvTvShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * One scale factor on the density's fontScale enlarges every text size at once
 * without touching each literal. Applied once at the root of [XtvTheme].
 */
const val XtvReadingScale = 1.15f

/** True inside [XtvTheme]'s scope so the boost is applied exactly once at the root. */
val LocalXtvReadingScaleApplied: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Every slot is set, unlike the palette schemes. Tertiary repeats secondary, and the inverse
 * surfaces swap surface and onSurface. It is used only when neutralPreview is true.
 */
private val XtvNeutralColorScheme = darkColorScheme(
    primary = XtvNeutralColors.primary,
    onPrimary = XtvNeutralColors.onPrimary,
    primaryContainer = XtvNeutralColors.primaryContainer,
    onPrimaryContainer = XtvNeutralColors.onPrimaryContainer,
    inversePrimary = XtvNeutralColors.primaryContainer,
    secondary = XtvNeutralColors.secondary,
    onSecondary = XtvNeutralColors.onSecondary,
    secondaryContainer = XtvNeutralColors.secondaryContainer,
    onSecondaryContainer = XtvNeutralColors.onSecondaryContainer,
    tertiary = XtvNeutralColors.secondary,
    onTertiary = XtvNeutralColors.onSecondary,
    tertiaryContainer = XtvNeutralColors.secondaryContainer,
    onTertiaryContainer = XtvNeutralColors.onSecondaryContainer,
    background = XtvNeutralColors.background,
    onBackground = XtvNeutralColors.onBackground,
    surface = XtvNeutralColors.surface,
    onSurface = XtvNeutralColors.onSurface,
    surfaceVariant = XtvNeutralColors.surfaceVariant,
    onSurfaceVariant = XtvNeutralColors.onSurfaceVariant,
    surfaceTint = XtvNeutralColors.primary,
    inverseSurface = XtvNeutralColors.onSurface,
    inverseOnSurface = XtvNeutralColors.surface,
    error = XtvNeutralColors.error,
    onError = XtvNeutralColors.onError,
    errorContainer = XtvNeutralColors.errorContainer,
    onErrorContainer = XtvNeutralColors.onErrorContainer,
    border = XtvNeutralColors.border,
    borderVariant = XtvNeutralColors.borderVariant,
    scrim = XtvNeutralColors.scrim,
)

/**
 * Radii run from 8 to 20 dp. Both XtvTheme and XtvVideoTheme use these shapes.
 */
val XtvShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

/** TV entry point; the same as [XtvTheme] without the neutral preview. */
@Composable
fun XtvTvTheme(content: @Composable () -> Unit) {
    // neutralPreview keeps its default of false.
    XtvTheme(content = content)
}

@Composable
fun XtvTheme(
    neutralPreview: Boolean = false,
    content: @Composable () -> Unit,
) {
    val experience = rememberXtvExperience()
    val context = LocalContext.current
    // A neutral preview forces the dark palette, while the neutral color scheme is chosen below.
    val dark = neutralPreview || experience.themeMode.isDark(isSystemInDarkTheme())
    // A stored profile overrides the hardware-derived one.
    val performanceProfile =
        experience.performanceProfile ?: HardwareProfileDetector.resolveProfile(context)
    val density = LocalDensity.current
    // With nested themes, the outer one turns fontScale 1.0 into 1.15. The inner one sees the flag
    // set and keeps 1.15 rather than reaching 1.3225.
    val applyReadingScale = !LocalXtvReadingScaleApplied.current
    val readingDensity = if (applyReadingScale) {
        // Only fontScale changes, so dp sizes stay the same and sp text grows by 15%, for example
        // 1.2 becomes 1.38.
        Density(density.density, density.fontScale * XtvReadingScale)
    } else {
        density
    }
    // The locals are provided outside MaterialTheme, so both the theme and the content read the
    // new density, palette and profile.
    CompositionLocalProvider(
        LocalXtvExperience provides experience,
        LocalXtvPerformanceProfile provides performanceProfile,
        LocalXtvPalette provides if (dark) xtvDarkPalette else xtvLightPalette,
        LocalDensity provides readingDensity,
        LocalXtvReadingScaleApplied provides true,
    ) {
        // The color scheme is chosen in order: neutral preview first, then dark, then light.
        MaterialTheme(
            colorScheme = if (neutralPreview) {
                XtvNeutralColorScheme
            } else if (dark) {
                XtvTvDarkScheme
            } else {
                XtvTvLightScheme
            },
            shapes = XtvShapes,
            typography = xtvTypography,
            content = content,
        )
    }
}

@Composable
fun XtvVideoTheme(content: @Composable () -> Unit) {
    // The theme mode setting is ignored here. The density is not enlarged and the flag is not set,
    // so an XtvTheme nested inside still applies the reading scale.
    val palette = xtvDarkPalette
    CompositionLocalProvider(LocalXtvPalette provides palette) {
        MaterialTheme(
            colorScheme = XtvTvDarkScheme,
            shapes = XtvShapes,
            typography = xtvTypography,
            content = content,
        )
    }
}
