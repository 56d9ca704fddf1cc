/*
 * Keeps up to six recent search queries, newest first, as a JSON array in private preferences.
 */
package com.dortanor.xtv.ui.search

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class RecentSearchStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("xtv_search", Context.MODE_PRIVATE)

    /**
     * Malformed stored data yields an empty list, and entries outside 2 to 80 characters are
     * dropped.
     */
    fun read(): List<String> = runCatching {
        val array = JSONArray(prefs.getString(KEY_RECENT, "[]"))
        (0 until array.length()).map(array::getString)
            .filter { it.length in 2..80 }
            .take(MAX_ITEMS)
    }.getOrDefault(emptyList())

    fun remember(query: String): List<String> {
        // Whitespace runs collapse, so "  star   wars " becomes "star wars".
        val clean = query.trim().replace(Regex("\\s+"), " ").take(80)
        if (clean.length < 2) return read()
        // The query moves to the front, and any earlier copy differing only in case is removed.
        val next = listOf(clean) + read().filterNot { it.equals(clean, ignoreCase = true) }
        val kept = next.take(MAX_ITEMS)
        prefs.edit().putString(KEY_RECENT, JSONArray(kept).toString()).apply()
        return kept
    }

    fun clear() {
        prefs.edit().putString(KEY_RECENT, "[]").apply()
    }

    private companion object {
        const val KEY_RECENT = "recent"
        const val MAX_ITEMS = 6
    }
}
