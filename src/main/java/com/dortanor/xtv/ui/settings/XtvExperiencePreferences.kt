/*
 * Turns stored experience settings into Compose state. rememberXtvExperience reads a snapshot from
 * the store once, then reads the whole snapshot again on every SharedPreferences change while it
 * stays in composition, so a change from any screen recomposes its readers. The two composition
 * locals give defaults when no provider is set.
 */
package com.dortanor.xtv.ui.settings

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.dortanor.xtv.performance.AdaptivePerformanceProfile
import com.dortanor.xtv.performance.PerformanceTier
import com.dortanor.xtv.performance.SurfaceMode

data class XtvExperiencePreferences(val reducedMotion: Boolean = false, val heroAutoRotate: Boolean = true, val ambientEnabled: Boolean = true, val themeMode: XtvThemeMode = XtvThemeMode.DARK, val performanceTierOverride: PerformanceTier? = null, val performanceProfile: AdaptivePerformanceProfile? = null, val palette: XtvAccentPalette = XtvAccentPalette.GOLD, val clockDisplay: XtvClockDisplay = XtvClockDisplay.H24, val textSize: XtvTextSize = XtvTextSize.NORMAL) {
    /** Switches between the gold and the blue accent. */
    fun toggleAccent() = copy(palette = if (palette == XtvAccentPalette.GOLD) XtvAccentPalette.BLUE else XtvAccentPalette.GOLD)

    /** Switches between the 24-hour and the 12-hour clock. */
    fun toggleClock() = copy(clockDisplay = if (clockDisplay == XtvClockDisplay.H24) XtvClockDisplay.H12 else XtvClockDisplay.H24)

    /** Compact, then normal, then wide, then back to compact. */
    fun cycleText() = copy(textSize = XtvTextSize.entries[(textSize.ordinal + 1) % XtvTextSize.entries.size])
}

/** Accent color choices of the appearance section, with their Spanish labels. */
enum class XtvAccentPalette(val label: String) { GOLD("Dorado"), BLUE("Azul") }

/** Clock format choices of the appearance section. */
enum class XtvClockDisplay(val label: String) { H24("24 horas"), H12("12 horas") }

/** Text size choices of the appearance section. */
enum class XtvTextSize(val label: String) { COMPACT("Compacto"), NORMAL("Normal"), WIDE("Amplio") }
val LocalXtvExperience = staticCompositionLocalOf { XtvExperiencePreferences() }
/**
 * Fallback profile used when no provider supplies one; it pins the medium tier with texture-view
 * surfaces.
 */
val LocalXtvPerformanceProfile = staticCompositionLocalOf { AdaptivePerformanceProfile(PerformanceTier.MEDIUM, SurfaceMode.TEXTURE_VIEW, true, false, 1_200L, 180, false, 1f, 2f, false, 15, 100L) }

@Composable
fun rememberXtvExperience(): XtvExperiencePreferences {
    val context = LocalContext.current
    // Keyed on context, so a new context gets a new store and, through the keys below, a new state
    // and listener.
    val store = remember(context) { XtvExperienceStore(context) }
    val state = remember(store) { mutableStateOf(store.read()) }
    // Re-read the stored preferences whenever any of them changes.
    DisposableEffect(store) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> state.value = store.read() }
        store.preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose keeps the listener from outliving the composition and writing
        // to stale state.
        onDispose { store.preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return state.value
}
