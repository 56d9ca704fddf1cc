/*
 * Fetches the first page of 36 movies, optionally filtered by category and search text, passing
 * the token as s.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.MovieCatalogDto
import com.dortanor.xtv.data.network.PagedResponse

internal suspend fun ContentRepositoryImpl.fetchMoviePage(
    categoryId: String?,
    search: String?,
    token: String?,
): PagedResponse<MovieCatalogDto> =
    gateway.getMovies(page = 1, limit = 36, categoryId = categoryId, search = search, cursor = token)
