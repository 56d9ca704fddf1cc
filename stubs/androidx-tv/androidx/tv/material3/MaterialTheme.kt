// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.material3.MaterialTheme as Material3Theme

internal val LocalColorScheme = staticCompositionLocalOf { darkColorScheme() }

/**
 * Provides the TV [colorScheme] and hands all three parts on to material3's MaterialTheme (the
 * scheme converted), so TV and material3 components alike, and the default text style, follow it.
 */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = MaterialTheme.colorScheme,
    shapes: Shapes = MaterialTheme.shapes,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    val material3Scheme = remember(colorScheme) { colorScheme.toMaterial3() }
    CompositionLocalProvider(LocalColorScheme provides colorScheme) {
        Material3Theme(
            colorScheme = material3Scheme,
            shapes = shapes,
            typography = typography,
            content = content,
        )
    }
}

/** The values of the nearest enclosing [MaterialTheme]. */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current

    val typography: Typography
        @Composable @ReadOnlyComposable get() = Material3Theme.typography

    val shapes: Shapes
        @Composable @ReadOnlyComposable get() = Material3Theme.shapes
}
