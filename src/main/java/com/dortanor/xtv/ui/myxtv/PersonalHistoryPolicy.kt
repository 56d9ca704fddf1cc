/*
 * Decides how a saved progress entry is classified, and reloads movie titles before playback.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ProgressEntity

internal fun personalProgressKind(
    progress: ProgressEntity,
    movieKnown: Boolean,
    episodeKnown: Boolean
): String? = when {
    progress.kind in setOf("movie", "episode") -> progress.kind
    // Otherwise the part of the content id before :: decides, if it is movie or episode.
    progress.contentId.substringBefore("::", "").takeIf {
        it in setOf("movie", "episode")
    } != null -> progress.contentId.substringBefore("::", "")
    // Last, the known flags decide only when just one is set; an episode also needs a series id,
    // and anything else yields null.
    movieKnown && !episodeKnown -> "movie"
    episodeKnown && !movieKnown && !progress.seriesId.isNullOrBlank() -> "episode"
    else -> null
}

/** Recarga el título con [load] y comprueba que siga siendo la misma película. */
internal suspend fun personalMovieForPlayback(
    title: Title,
    load: suspend (String) -> Title
): Title {
    val remote = load(title.id)
    check(remote.id == title.id && remote.kind == "movie")
    // Sin protocolo se reproduce como mp4.
    return remote.copy(protocol = remote.protocol?.ifBlank { "mp4" } ?: "mp4")
}
