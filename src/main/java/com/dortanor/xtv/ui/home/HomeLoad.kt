/*
 * Fills the home screen state from stored progress, stored media and fetched items. When nothing
 * was fetched, stored titles are shown first. Resume entries are then built from progress, with
 * each title resolved from local storage, the fetched items or the repository. Recent live
 * channels are taken last, and every result is written into the shared state through update.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.HomeMediaEntity
import com.dortanor.xtv.data.local.ProgressEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString

internal suspend fun HomeViewModel.loadHome(
    data: Triple<List<ProgressEntity>, List<HomeMediaEntity>, List<HomeItem>>
) {
    val (savedProgress, savedMedia, movies) = data

    // Stored titles are shown only when the fetched list is empty, and any entry that fails to
    // decode is dropped.
    if (movies.isEmpty()) {
        val cachedMovies = savedMedia.mapNotNull { media ->
            runCatching { HomeItem(json.decodeFromString<Title>(media.titleJson)) }.getOrNull()
        }.filter { it.media.kind == "movie" || it.media.kind == "series" }.take(32)
        if (cachedMovies.isNotEmpty()) {
            mutable.update {
                it.copy(
                    loading = false,
                    catalog = cachedMovies,
                    editorial = cachedMovies.firstOrNull { item -> item.media.kind == "movie" },
                )
            }
        }
    }

    val resume = mutableListOf<HomeItem>()
    savedProgress.filter { isResumeEligible(it) }.take(16).forEach { progress ->
        val kind = progress.kind.ifBlank {
            if (movies.any { it.media.kind == "movie" && it.media.id == progress.contentId }) "movie" else ""
        }
        if (kind.isBlank()) return@forEach
        // For example, "movie::42" and a bare "42" both give id "42" and key "movie::42".
        val id = progress.contentId.removePrefix("$kind::")
        val mediaKey = "$kind::$id"
        // Media missing from the passed list is looked up through the DAO.
        val saved = savedMedia.firstOrNull { it.mediaKey == mediaKey } ?: db.homeMediaDao().get(mediaKey)
        if (saved?.hidden == true || saved?.watched == true) return@forEach
        // Only building the item and remembering it is guarded; a failure there reports and skips this entry.
        try {
            val item = if (kind == "episode") {
                episodeItem(progress.seriesId ?: return@forEach, id, progress)
            } else {
                // The title is taken from stored JSON first, then from the fetched items, and only
                // then requested from the repository.
                val media = saved?.let {
                    runCatching { json.decodeFromString<Title>(it.titleJson) }.getOrNull()
                } ?: movies.firstOrNull { it.media.kind == kind && it.media.id == id }?.media
                ?: repository.getMovie(id)
                HomeItem(media = media, progress = progress)
            }
            resume += item
            if (saved == null) rememberMedia(item)
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a module error.
            throw exception
        } catch (_: Exception) {
            moduleError("Retomar", "No se pudo recuperar uno de tus títulos.")
        }
    }
    val recentChannels = savedMedia
        .filter { it.mediaKey.startsWith("live::") && it.lastUsed > 0L }
        .mapNotNull { media -> runCatching { HomeItem(json.decodeFromString<Title>(media.titleJson)) }.getOrNull() }
        .take(6)
    mutable.update {
        it.copy(
            resumes = resume.distinctBy { item -> item.key },
            recent = recentChannels,
        )
    }
}
