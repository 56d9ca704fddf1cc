/*
 * Refreshes the movies on the home screen. It fetches the movies, caches them and merges them into
 * the catalog, then loads the first movie's detail as the featured item.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.local.HomeMediaEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString

internal suspend fun HomeViewModel.refreshMovies() {
    try {
        val movies = repository.getHomeMovies().map(::HomeItem)
        // Each item is stored under its key with actors blanked before serialization.
        db.homeMediaDao().cacheMissing(movies.map {
            HomeMediaEntity(
                it.key,
                json.encodeToString(it.media.copy(cast = "")),
            )
        })
        // Old non-series entries are dropped. Movies come first, so distinctBy keeps the movie
        // when a series shares its key.
        mutable.update {
            it.copy(
                loading = false,
                catalog = (movies + it.catalog.filter { entry -> entry.media.kind == "series" }).distinctBy { entry -> entry.key },
            )
        }
        // If there are no movies, the refresh stops here and editorial keeps its old value.
        val movie = movies.firstOrNull() ?: return
        val detail = HomeItem(repository.getMovie(movie.media.id))
        rememberMedia(detail)
        mutable.update {
            it.copy(
                catalog = it.catalog.map { item -> if (item.key == detail.key) detail else item },
                editorial = detail,
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported through moduleError.
        throw error
    } catch (error: Exception) {
        moduleError("Películas", "No se pudo actualizar películas.")
    }
}
