/*
 * Handles VOD playback bookkeeping around a shared `_playbackState` flow. Progress saving reads
 * the content id and domain from that flow, writes a local row and, when a continuity repository
 * exists, reports the position to a per-content reporter. Resume lookup runs `computeVodStart` in
 * the background through `beginResumeLookup`, and `resolveVodStart` later awaits it if the content
 * key matches; otherwise it computes the value again. Track extraction rebuilds the audio and
 * subtitle lists from Media3 `Tracks` and writes them back into the same flow.
 */
package com.dortanor.xtv.player

import androidx.media3.common.C
import androidx.media3.common.Tracks
import com.dortanor.xtv.data.local.ProgressDao
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.profiles.ContinuityPolicy
import com.dortanor.xtv.data.profiles.ContinuityReporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class PlaybackCoordinator private constructor(
    private val progressDao: ProgressDao,
    private val scope: CoroutineScope,
    private val REMOTE_RESUME_BUDGET_MS: Long
) {

    companion object {
        @Volatile private var INSTANCE: PlaybackCoordinator? = null
    }

    private val _playbackState = MutableStateFlow(PlayerUiState())

    /**
     * Holds the most recent save. When a reporter is used, it is replaced by a job that joins both
     * the local and the remote save.
     */
    @Volatile private var lastProgressJob: Job? = null

    private var activeSeriesId: String? = null

    /** Job de cálculo de resume y la clave contenido a la que pertenece (vía hint). */
    private var resumeHint: Pair<String, Deferred<Long>>? = null

    /** Reporter de continuidad por contenido. */
    private var continuityReporter: ContinuityReporter? = null
    /**
     * Records which content the cached reporter was built for, for example "MOVIES:42". A new
     * reporter is built only when this key changes.
     */
    private var continuityKey: String? = null


    /**
     * Returns without doing anything when there is no content id or the domain is neither VOD
     * kind. The local row id is "episode::42" for series and "movie::42" for movies, and negative
     * positions or durations are stored as 0.
     */
    private fun saveProgressIfVod(
        positionMs: Long,
        durationMs: Long,
        force: Boolean = false,
        completedOverride: Boolean? = null
    ) {
        val state = _playbackState.value
        val contentId = state.contentId ?: return
        val domain = _playbackState.value.domain
        val progressType = if (domain == ContentDomain.VOD_SERIES) "episode" else "movie"
        // Only series episodes carry the active series id, so movie rows always store null here.
        val seriesId = if (domain == ContentDomain.VOD_SERIES) activeSeriesId else null
        val continuityType = if (domain == ContentDomain.VOD_SERIES) {
            "SERIES"
        } else {
            "MOVIES"
        }

        if (domain == ContentDomain.VOD_MOVIE || domain == ContentDomain.VOD_SERIES) {
            val progressJob = scope.launch(Dispatchers.IO) {
                try {
                    progressDao.saveProgress(
                        ProgressEntity(
                            id = "$progressType::$contentId",
                            progressMs = positionMs.coerceAtLeast(0L),
                            durationMs = durationMs.coerceAtLeast(0L),
                            lastUpdated = System.currentTimeMillis(),
                            contentType = progressType,
                            seriesId = seriesId
                        )
                    )
                } catch (_: Exception) {
                    // Persistence errors are ignored.
                }
            }
            // Assigned before the repository check, so the local save is still tracked when no
            // continuity repository is available.
            lastProgressJob = progressJob

            val repo = getContinuityRepository() ?: return
            val key = "$continuityType:$contentId"
            // Keeping one reporter per content lets repeated progress calls for the same item
            // reuse its state.
            if (continuityKey != key) {
                continuityReporter = ContinuityReporter(repo, continuityType, contentId)
                continuityKey = key
            }
            val reporter = continuityReporter ?: return
            val remoteJob = scope.launch {
                reporter.report(positionMs, durationMs, force, completedOverride)
            }
            // Tracks both the local and the remote save.
            lastProgressJob = scope.launch {
                progressJob.join()
                remoteJob.join()
            }
        }
    }

    /**
     * Lanza el cálculo del punto de reanudación en paralelo y lo guarda como
     * hint para el contenido indicado.
     */
    private fun beginResumeLookup(
        catalog: String?,
        kind: String,
        contentId: String,
        explicitMs: Long,
        startFromBeginning: Boolean
    ) {
        // Cancels the earlier lookup so that at most one background computation is pending, for
        // the latest content.
        resumeHint?.second?.cancel()
        resumeHint = "$catalog:$contentId" to scope.async(Dispatchers.IO) {
            computeVodStart(catalog, kind, contentId, explicitMs, startFromBeginning)
        }
    }

    /** Consume el cálculo en curso si coincide el contenido; si no, lo computa. */
    private suspend fun resolveVodStart(
        catalog: String?,
        kind: String,
        contentId: String,
        explicitMs: Long,
        startFromBeginning: Boolean
    ): Long {
        val hint = resumeHint
        // The hint is used only when catalog and id match, and clearing it makes later calls
        // compute again. A null catalog forms the key "null:42", so both calls must pass the same
        // catalog.
        if (hint != null && hint.first == "$catalog:$contentId") {
            resumeHint = null
            return hint.second.await()
        }
        return computeVodStart(catalog, kind, contentId, explicitMs, startFromBeginning)
    }

    /**
     * Determina el punto de reanudación a partir de la posición explícita,
     * el progreso local y el remoto.
     */
    private suspend fun computeVodStart(
        catalog: String?,
        kind: String,
        contentId: String,
        explicitMs: Long,
        startFromBeginning: Boolean
    ): Long {
        // Starting over skips both the database read and the remote fetch.
        if (startFromBeginning) return 0L
        var target = explicitMs
        val localEntity = try {
            progressDao.getProgressFor(kind, contentId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
        // A positive explicit position overrides local progress. For example, explicitMs 0 with a
        // stored 90000 gives a target of 90000.
        if (target <= 0L) {
            target = localEntity?.progressMs ?: 0L
        }
        val remoteEntry = try {
            // The remote fetch is limited by the budget; a timeout returns null, which is the same
            // result as a failure.
            withTimeoutOrNull(REMOTE_RESUME_BUDGET_MS) {
                fetchRemoteResume(catalog, contentId)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
        // With no local row, the local timestamp is passed as 0, so the policy sees the local
        // value as never updated.
        return ContinuityPolicy.resolveResume(
            localMs = target,
            localUpdatedAt = localEntity?.lastUpdated ?: 0L,
            remote = remoteEntry
        )
    }

    private fun extractTracks(tracks: Tracks) {
        val audioList = mutableListOf<TrackInfo>()
        val subList = mutableListOf<TrackInfo>()

        tracks.groups.forEachIndexed { groupIndex, trackGroup ->
            val type = trackGroup.type
            for (i in 0 until trackGroup.length) {
                val format = trackGroup.getTrackFormat(i)
                // The id combines track type, group index and track index, so tracks stay distinct
                // across groups; for example "1_3_0".
                val id = "${type}_${groupIndex}_$i"
                // Falls back to the label, then the language, then a one-based number, so index 1
                // becomes "Pista 2".
                val label = format.label ?: format.language ?: "Pista ${i + 1}"
                val isSelected = trackGroup.isTrackSelected(i)

                when (type) {
                    C.TRACK_TYPE_AUDIO -> audioList.add(TrackInfo(id, label, format.language, isSelected, true))
                    C.TRACK_TYPE_TEXT -> subList.add(TrackInfo(id, label, format.language, isSelected, false))
                    else -> {}
                }
            }
        }

        // `copy` keeps all other state fields. Each selected id is the first selected track of its
        // kind, or null when none is selected.
        val currentState = _playbackState.value
        _playbackState.value = currentState.copy(
            audioTracks = audioList,
            subtitleTracks = subList,
            selectedAudioId = audioList.find { it.isSelected }?.id,
            selectedSubtitleId = subList.find { it.isSelected }?.id
        )
    }

}
