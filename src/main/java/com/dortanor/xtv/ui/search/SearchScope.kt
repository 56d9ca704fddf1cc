/*
 * Maps each search tab to a title kind, and ALL has no kind, so it keeps every title.
 */
package com.dortanor.xtv.ui.search

import com.dortanor.xtv.data.Title

enum class SearchScope(val label: String, val kind: String?) {
    ALL("Todo", null),
    MOVIES("Películas", "movie"),
    SERIES("Series", "series"),
    LIVE("Canales", "live");

    fun filter(items: List<Title>): List<Title> = items.filter { kind == null || it.kind == kind }
}
