/*
 * Holds a movie list and one candidate title, each with its own loading and error fields.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.Title

data class PlayerBrowseState(
    val movies: List<Title> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val candidate: Title? = null,
    val candidateLoading: Boolean = false,
    val candidateError: String? = null,
)
