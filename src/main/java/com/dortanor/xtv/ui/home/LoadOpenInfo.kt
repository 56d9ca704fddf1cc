/*
 * Fetches the detail data for an opened home item by its media kind and writes it into the view
 * model's state. Live items get their programme timeline, series and episodes get series info
 * (cached per series id), and other kinds get the full movie detail. Every state write first
 * checks that the caller's generation still equals detailGeneration, so a load for an item that
 * has since been replaced never overwrites newer state.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.repository.toTitle
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal suspend fun HomeViewModel.loadOpenInfo(
    item: HomeItem,
    generation: Long,
) {
    try {
        when (item.media.kind) {
            "live" -> {
                val programmes = repository.getLiveEpg(item.media.id, 12)
                if (generation == detailGeneration) {
                    mutable.update {
                        it.copy(
                            programs = programmes,
                        )
                    }
                }
            }

            "series", "episode" -> {
                val seriesId = item.seriesId ?: item.media.id
                // A cached entry skips the repository call. Only successful fetches are stored,
                // because a throw skips the also block.
                val info = seriesCache[seriesId] ?: repository.getSeriesInfo(seriesId).also {
                    seriesCache[seriesId] = it
                }
                if (generation == detailGeneration) {
                    mutable.update {
                        it.copy(
                            series = info,
                            // Series entries take their title from the loaded series info; episodes stay as they are.
                            detail = if (item.media.kind == "series") item.copy(media = info.toTitle()) else item,
                        )
                    }
                }
            }

            else -> {
                val media = repository.getMovie(item.media.id)
                val hydrated = HomeItem(media, item.progress)
                rememberMedia(hydrated)
                if (generation == detailGeneration) {
                    mutable.update {
                        it.copy(
                            detail = hydrated,
                        )
                    }
                }
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being shown as a load error.
        throw error
    } catch (error: Exception) {
        if (generation == detailGeneration) {
            mutable.update {
                it.copy(
                    detailError = "No se pudo cargar la información. Puedes reintentar.",
                )
            }
        }
    } finally {
        // The loading flag is cleared after success or failure, but only while this load is still
        // the current one.
        if (generation == detailGeneration) {
            mutable.update { it.copy(detailLoading = false) }
        }
    }
}
