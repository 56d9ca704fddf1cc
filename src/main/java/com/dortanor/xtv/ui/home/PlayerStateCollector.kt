/*
 * Handles each player state emission by opening a Home recovery prompt on playback errors and
 * closing it once a new request renders. It shares pendingItem, observedRequest and the mutable
 * state with HomeViewModel. The error branch runs before the first-frame check, so a single
 * emission can both set and then clear recovery.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlayerStatus
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Observa el estado del reproductor: ante un error abre la recuperación en Home,
 * y al renderizar el primer frame de una nueva petición la cierra.
 */
internal class PlayerStateCollector(private val model: HomeViewModel) : FlowCollector<PlayerUiState> {
    override suspend fun emit(state: PlayerUiState) {
        val playingContentId = state.contentId
        // Recovery opens only on ERROR when there is something to retry: either a pending item, or
        // a known content id in a domain other than NONE.
        if (
            state.status == PlayerStatus.ERROR &&
            (model.pendingItem != null || (playingContentId != null && state.domain != ContentDomain.NONE))
        ) {
            val recoveryItem = model.pendingItem ?: run {
                // The kind must match HomeItem media kinds. Any domain other than LIVE or
                // VOD_SERIES becomes movie.
                val kind = when (state.domain) {
                    ContentDomain.LIVE -> "live"
                    ContentDomain.VOD_SERIES -> "episode"
                    else -> "movie"
                }
                // Prefer an existing item with the same id and kind, searched in catalog, then
                // resumes, then live, so its full metadata is reused.
                val fromState = (model.state.value.catalog + model.state.value.resumes + model.state.value.live)
                    .firstOrNull { it.media.id == playingContentId && it.media.kind == kind }
                // Here pendingItem was null, so the entry condition already guaranteed a non-null
                // playingContentId.
                fromState ?: HomeItem(
                    media = Title(
                        id = checkNotNull(playingContentId),
                        kind = kind,
                        title = state.title.orEmpty(),
                        tagline = state.subtitle.orEmpty(),
                    ),
                    progress = state.takeIf { it.durationMs > 0L }?.let { progress ->
                        ProgressEntity(
                            contentId = playingContentId,
                            progressMs = progress.currentPositionMs,
                            durationMs = progress.durationMs,
                            lastUpdated = System.currentTimeMillis(),
                            kind = kind,
                            seriesId = progress.seriesId,
                        )
                    },
                    seriesId = state.seriesId,
                )
            }
            model.mutable.update {
                // Attempts carries over from any existing recovery and starts at 0, so repeated
                // errors keep the count.
                val attempts = it.recovery?.attempts ?: 0
                it.copy(
                    recovery = HomeRecovery(
                        item = recoveryItem,
                        message = "La reproducci\u00f3n se interrumpi\u00f3. Puedes pedir una nueva autorizaci\u00f3n e intentar de nuevo.",
                        attempts = attempts,
                    ),
                )
            }
        }
        val contentId = playingContentId
        // Everything below runs once per request: only after the first frame, and only for a
        // currentRequestId not already observed.
        if (!state.firstFrameRendered || state.currentRequestId == model.observedRequest) return
        model.observedRequest = state.currentRequestId
        model.pendingItem = null
        // Live playback is remembered with the current time, using the live row item or a minimal
        // live Title.
        if (state.domain == ContentDomain.LIVE && contentId != null) {
            val item = model.state.value.live.firstOrNull { it.media.id == contentId }
                ?: HomeItem(Title(id = contentId, kind = "live", title = state.title.orEmpty()))
            model.rememberMedia(item, System.currentTimeMillis())
        }
        // Recovery clears only when its item id matches the rendering content. Otherwise the
        // prompt stays open.
        if (model.state.value.recovery?.item?.media?.id == state.contentId) {
            model.mutable.update {
                it.copy(
                    recovery = null,
                )
            }
        }
    }
}
