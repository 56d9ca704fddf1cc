/*
 * The three kinds that classifyMovieCategory assigns to a category name.
 */
package com.dortanor.xtv.ui.movies

enum class MovieCategoryKind {
    PLATFORM,
    GENRE,
    OTHER,
}
