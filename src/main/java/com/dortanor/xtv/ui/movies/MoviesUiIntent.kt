/*
 * Defines the closed set of movie-screen user actions; each carries only the data it needs.
 */
package com.dortanor.xtv.ui.movies

import com.dortanor.xtv.data.Title

sealed interface MoviesUiIntent {
    data class SelectCategory(val categoryId: String?) : MoviesUiIntent
    data class OpenDetail(val movie: Title) : MoviesUiIntent
    /**
     * Carries no data, so one shared instance serves every close.
     */
    data object CloseDetail : MoviesUiIntent
    data class Play(val movie: Title) : MoviesUiIntent
}
