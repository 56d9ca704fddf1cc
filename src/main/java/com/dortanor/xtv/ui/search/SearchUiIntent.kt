package com.dortanor.xtv.ui.search

import com.dortanor.xtv.data.Title

/** Intents for the search screen. */
sealed interface SearchUiIntent {
    /** The user edited the query. */
    data class UpdateQuery(val query: String) : SearchUiIntent

    /** The user chose a result. */
    data class OpenResult(val title: Title) : SearchUiIntent
}
