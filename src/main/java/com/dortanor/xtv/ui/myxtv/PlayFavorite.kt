/*
 * Plays a favorite movie by resolving it through personalMovieForPlayback with the repository's
 * detail lookup and handing it to the coordinator. Any failure other than cancellation shows a
 * notice instead.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.home.isResumeEligible
import java.util.concurrent.CancellationException

suspend fun playFavorite(model: MyXtvViewModel, title: Title, coordinator: PlaybackCoordinator, origin: String) {
    try {
        val playable = personalMovieForPlayback(title) { id ->
            model.contentRepository.getMovieDetail(id) ?: error("movie not found")
        }
        // Playback starts at the saved progress only when isResumeEligible accepts it. With no
        // record, or an ineligible one, it starts at 0.
        coordinator.requestMovie(
            playable.id,
            playable.title,
            playable.protocol,
            origin,
            model.database.progressDao().getProgressFor("movie", playable.id)
                ?.takeIf(::isResumeEligible)
                ?.progressMs ?: 0L
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        model.noticeState.value = "No se pudo iniciar la película. Abre su ficha para reintentar."
    }
}
