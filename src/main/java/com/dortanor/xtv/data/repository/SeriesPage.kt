/*
 * Fetches the first page of 36 series, optionally filtered by category and search text, passing
 * the token as s.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.PagedResponse
import com.dortanor.xtv.data.network.SeriesCatalogDto

internal suspend fun ContentRepositoryImpl.fetchSeriesPage(
    categoryId: String?,
    search: String?,
    token: String?,
): PagedResponse<SeriesCatalogDto> =
    gateway.getSeries(page = 1, limit = 36, categoryId = categoryId, search = search, cursor = token)
