/*
 * Reads and writes experience settings in a private SharedPreferences file. read resolves the tier
 * override first, because the hardware profile depends on it and the profile's tier sets defaults
 * for keys never written. Writes use apply, which returns at once and persists asynchronously;
 * registered listeners then trigger fresh reads.
 */
package com.dortanor.xtv.ui.settings

import android.content.Context
import android.content.SharedPreferences
import com.dortanor.xtv.performance.HardwareProfileDetector
import com.dortanor.xtv.performance.PerformanceTier

class XtvExperienceStore(private val context: Context) {
    val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("xtv_experience", Context.MODE_PRIVATE)
    fun read(): XtvExperiencePreferences {
        val override = preferences.getString("performance_tier_override", null)
            ?.let { runCatching { PerformanceTier.valueOf(it) }.getOrNull() }
        val profile = HardwareProfileDetector.resolveProfile(context, override)
        return XtvExperiencePreferences(
            preferences.getBoolean("reduced_motion", profile.tier == PerformanceTier.LOW),
            preferences.getBoolean("hero_auto_rotate", true),
            preferences.getBoolean("ambient_enabled", profile.tier != PerformanceTier.LOW),
            XtvThemeMode.entries.firstOrNull { it.name == preferences.getString("theme_mode", null) } ?: XtvThemeMode.DARK,
            override,
            profile,
            XtvAccentPalette.entries.firstOrNull { it.name == preferences.getString("palette", null) } ?: XtvAccentPalette.GOLD,
            XtvClockDisplay.entries.firstOrNull { it.name == preferences.getString("clock_display", null) } ?: XtvClockDisplay.H24,
            XtvTextSize.entries.firstOrNull { it.name == preferences.getString("text_size", null) } ?: XtvTextSize.NORMAL
        )
    }

    /** Stores the appearance choices of a changed copy of the current experience. */
    fun save(experience: XtvExperiencePreferences) {
        preferences
            .edit()
            .putString("palette", experience.palette.name)
            .putString("clock_display", experience.clockDisplay.name)
            .putString("text_size", experience.textSize.name)
            .putString("theme_mode", experience.themeMode.name)
            .apply()
    }
    fun set(key: String, value: Boolean) {
        preferences
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    fun setTheme(mode: XtvThemeMode) { preferences.edit().putString("theme_mode", mode.name).apply() }

    fun setPerformanceTier(tier: PerformanceTier?) {
        // Removing the key, rather than storing a value, lets the next read fall back to hardware
        // detection.
        if (tier == null) preferences.edit().remove("performance_tier_override").apply()
        else preferences.edit().putString("performance_tier_override", tier.name).apply()
    }
}
