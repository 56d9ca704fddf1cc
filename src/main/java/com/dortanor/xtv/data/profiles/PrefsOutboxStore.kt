/*
 * Keeps the whole outbox string under one fixed key in a private SharedPreferences file, whose
 * name comes from the constructor.
 */
package com.dortanor.xtv.data.profiles

import android.content.Context
import android.content.SharedPreferences

/** Outbox persistido en SharedPreferences. */
class PrefsOutboxStore(
    context: Context,
    name: String = "xtv_continuity_outbox",
) : OutboxStore {
    private val prefs = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun load(): String? = prefs.getString(KEY, null)

    override fun save(raw: String) {
        // apply() writes in the background, so save can return before disk is updated, and each
        // call replaces the previous string.
        prefs.edit().putString(KEY, raw).apply()
    }

    private companion object { const val KEY = "entries" }
}
