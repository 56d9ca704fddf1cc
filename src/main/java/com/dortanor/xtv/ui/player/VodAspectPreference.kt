/*
 * Keeps the chosen on-demand aspect mode in the app's preferences, so the player opens with the
 * last mode the user picked. An unknown or missing value reads as FIT.
 */
package com.dortanor.xtv.ui.player

import android.content.Context

object VodAspectPreference {
    private const val PREFS = "xtv_player"
    private const val KEY = "vod_aspect_mode"

    fun read(context: Context): VodAspectMode {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        return VodAspectMode.entries.firstOrNull { it.name == stored } ?: VodAspectMode.FIT
    }

    fun save(context: Context, mode: VodAspectMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.name).apply()
    }
}
