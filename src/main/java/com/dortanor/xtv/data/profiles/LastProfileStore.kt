/*
 * Stores one last-used profile id in private shared preferences and turns it into a list index for
 * focus. Read and write failures are swallowed, so callers only ever see null or a default.
 */
package com.dortanor.xtv.data.profiles

import android.content.Context
import com.dortanor.xtv.data.network.ProfileDto

/**
 * Guarda (en este dispositivo) el último perfil que se usó, para pre-enfocarlo en el
 * selector de perfiles: cada dispositivo recuerda SU perfil. Es preferencia de UI local.
 */
object LastProfileStore {
    private const val PREFS = "xtv_profile_ui"
    private const val KEY = "last_profile_id"

    fun get(context: Context): String? =  try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    } catch (t: Throwable) { null }

    fun set(context: Context, profileId: String) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, profileId).apply()
        } catch (t: Throwable) { /* noop: best-effort */ }
    }

    /** Índice del último perfil en la lista (0 si no hay memoria o no coincide). */
    fun focusIndex(profiles: List<ProfileDto>, lastId: String?): Int {
        // A missing id, a stale id or an empty list makes indexOfFirst return -1, and the focus
        // then falls back to index 0.
        val i = profiles.indexOfFirst { it.id == lastId }
        return if (i < 0) 0 else i
    }
}
