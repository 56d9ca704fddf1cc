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

data class XtvExperiencePreferences(val reducedMotion: Boolean = false, val heroAutoRotate: Boolean = true, val ambientEnabled: Boolean = true, val themeMode: XtvThemeMode = XtvThemeMode.DARK, val performanceTierOverride: PerformanceTier? = null, val performanceProfile: AdaptivePerformanceProfile? = null)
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
