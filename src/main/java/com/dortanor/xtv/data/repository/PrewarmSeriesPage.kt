/*
 * Requests the first page of 36 series with no category, search or token arguments.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.PagedResponse
import com.dortanor.xtv.data.network.SeriesCatalogDto

internal suspend fun ContentRepositoryImpl.prewarmSeriesPage(): PagedResponse<SeriesCatalogDto> =
    gateway.getSeries(page = 1, limit = 36)
