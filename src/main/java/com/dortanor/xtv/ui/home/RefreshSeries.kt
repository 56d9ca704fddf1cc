/*
 * Replaces the series in the home catalog with freshly fetched ones, caching each with actors
 * blanked and reporting any non-cancellation failure through moduleError.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.local.HomeMediaEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString

internal suspend fun HomeViewModel.refreshSeries() {
    try {
        val series = repository.getHomeSeries().map(::HomeItem)
        db.homeMediaDao().cacheMissing(series.map {
            HomeMediaEntity(
                it.key,
                json.encodeToString(it.media.copy(cast = "")),
            )
        })
        // Existing non-series entries come first, so distinctBy keeps them over a new series with
        // the same key. loading is left untouched.
        mutable.update {
            it.copy(
                catalog = (it.catalog.filterNot { entry -> entry.media.kind == "series" } + series).distinctBy { entry -> entry.key },
            )
        }
    } catch (error: CancellationException) {
        // Cancellation must propagate rather than become a module error.
        throw error
    } catch (error: Exception) {
        moduleError("Series", "No se pudo actualizar series.")
    }
}
