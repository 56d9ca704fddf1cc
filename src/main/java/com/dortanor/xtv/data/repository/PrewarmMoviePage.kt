/*
 * Requests the first page of 36 movies with no category, search or token arguments.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.MovieCatalogDto
import com.dortanor.xtv.data.network.PagedResponse

internal suspend fun ContentRepositoryImpl.prewarmMoviePage(): PagedResponse<MovieCatalogDto> =
    gateway.getMovies(page = 1, limit = 36)
