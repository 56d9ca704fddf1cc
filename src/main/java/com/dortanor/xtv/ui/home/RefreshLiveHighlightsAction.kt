/*
 * Loads the live channel highlights from the repository and publishes up to 12 of them to the home
 * state's live row. Channels are turned into normalized live titles, and duplicate keys are
 * removed before the list is cut down. If the load fails, a module error is reported and the live
 * row is replaced with an empty list.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.normalizedLive
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class RefreshLiveHighlightsAction(
    private val model: HomeViewModel
) {
    suspend fun run() {
        val live = try {
            model.repository.getHomeLiveHighlights()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, rather than being reported as
            // a live error and clearing the row.
            throw exception
        } catch (exception: Exception) {
            model.moduleError("Live", "No se pudo actualizar el catálogo de canales.")
            emptyList()
        }

        val items = live
            .map { channel ->
                HomeItem(
                    Title(
                        id = channel.streamId,
                        kind = "live",
                        title = channel.name,
                        poster = channel.logoUrl.orEmpty()
                    ).normalizedLive(),
                    currentProgram = channel.currentProgram
                )
            }
            .distinctBy { it.key }
        // Duplicates are removed before take(12), so the row can still hold 12 distinct items even
        // when some channels repeat.
        model.mutable.update { current -> current.copy(live = items.take(12)) }
    }
}
