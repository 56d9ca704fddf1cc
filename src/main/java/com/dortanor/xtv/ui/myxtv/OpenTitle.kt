/*
 * Opens a title by fetching either a live channel's EPG or a movie's detail into the model's
 * state. It sets a retry message when the fetch fails and clears the loading flag at the end.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title
import java.util.concurrent.CancellationException

suspend fun openTitle(model: MyXtvViewModel, title: Title, loadGeneration: Long) {
    // Results of a load that is no longer the current one are dropped.
    try {
        if (title.kind == "live") {
            val epg = model.contentRepository.getLiveEpg(title.id, 12)
            if (loadGeneration == model.seriesGeneration) model.programsState.value = epg
        } else {
            val detail = model.contentRepository.getMovieDetail(title.id)
            if (loadGeneration == model.seriesGeneration) model.titleState.value = detail
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        if (loadGeneration == model.seriesGeneration) {
            model.seriesErrorState.value = "No pudimos actualizar la información. Puedes reintentar."
        }
    } finally {
        // This runs on success, failure and cancellation alike. A stale load leaves the flag
        // alone, so a newer load's loading state is not cut short.
        if (loadGeneration == model.seriesGeneration) model.seriesLoadingState.value = false
    }
}
