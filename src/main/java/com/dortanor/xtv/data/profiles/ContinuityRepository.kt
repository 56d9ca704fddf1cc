/*
 * Syncs per-profile playback continuity and watchlist entries with a remote gateway, and every
 * public call does nothing while ProfilesCapability.remoteEnabled is false. Continuity puts that
 * fail with 5xx, 429 or an IOException are queued in the outbox under the profile bound through
 * bindProfile. flushPending drains that queue, and put and hydrate both call it. hydrate flushes
 * first, then reads recent remote items, merges them into the local ProgressDao and finally runs
 * the afterHydrate hook. A 404 whose body carries PROFILES_NOT_ENABLED suspends remote access
 * through ProfilesCapability.suspendRemote.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.local.ProgressDao
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.network.ContinuityItemDto
import com.dortanor.xtv.data.network.ContinuityPutRequest
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import com.dortanor.xtv.data.network.WatchlistItemDto
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Continuidad multi-perfil contra el backend remoto, con outbox por perfil para
 * los envíos que no se pudieron completar.
 */
class ContinuityRepository(
    private val api: ProfilesGatewayV2,
    private val outbox: ScopedContinuityOutbox = ScopedContinuityOutbox(),
) {
    /**
     * Hook que se ejecuta tras un hydrate cuyo fetch remoto tuvo éxito.
     * null si no se configura.
     */
    @Volatile var afterHydrate: (suspend () -> Unit)? = null

    /**
     * Profile id passed to every outbox call, and null until bindProfile runs; volatile so
     * coroutines on other threads see the latest binding.
     */
    @Volatile private var scope: String? = null

    /**
     * Rebinding moves no queued items, so from then on only the new scope is passed to the outbox.
     */
    fun bindProfile(profileId: String?) {
        scope = profileId
        ActiveProfileScope.id = profileId
    }

    fun pendingCount(): Int = outbox.size()

    /**
     * Drena la outbox si la capability remota sigue habilitada.
     */
    suspend fun flushPending(limit: Int = 10): Int {
        if (!ProfilesCapability.remoteEnabled) return 0
        var sent = 0
        // Takes at most limit items for the current scope; a transient failure breaks the loop, so
        // the remaining items stay queued in their order.
        for (item in outbox.due(scope, limit)) {
            try {
                putWithFallback(
                    ContinuityPutRequest(
                        catalog = normalizeCatalog(item.catalog),
                        contentId = item.contentId,
                        positionMs = item.positionMs,
                        durationMs = item.durationMs,
                        completed = item.completed.takeIf { it },
                        clientUpdatedAt = if (ProfilesCapability.supportsSyncFields)
                            isoOf(item.updatedAtMs) else null,
                        opId = if (ProfilesCapability.supportsOpId)
                            ContinuityOpId.of(normalizeCatalog(item.catalog), item.contentId, item.updatedAtMs) else null,
                    ),
                )
                // Acknowledged only after putWithFallback returns, including when it succeeds
                // through the downgraded retry.
                outbox.ack(scope, item)
                sent++
            } catch (e: HttpException) {
                // When profiles are off, the item is neither acked nor failed, so it stays queued.
                if (disableIfProfilesOff(e)) break
                // 5xx and 429 count as transient, so the item is marked failed and the batch
                // stops. Any other HTTP code is acked so the same request is not resent, but it
                // does not raise sent.
                if (e.code() in 500..599 || e.code() == 429) {
                    outbox.fail(scope, item)
                    break
                }
                outbox.ack(scope, item)
            } catch (_: IOException) {
                // A network error also marks the item failed and stops the batch.
                outbox.fail(scope, item)
                break
            }
        }
        if (sent > 0) XtvTrace.note("CONTINUITY_FLUSH", "sent=$sent pending=${outbox.size()}")
        return sent
    }

    suspend fun recent(limit: Int = 30): List<ContinuityItemDto> {
        if (!ProfilesCapability.remoteEnabled) return emptyList()
        return try {
            val response = api.listContinuity(limit)
            // Records the contract version reported by the list response; putWithFallback sets it
            // to 0 when it downgrades.
            ProfilesCapability.contractVersion = response.contract
            response.items
        } catch (e: HttpException) {
            if (disableIfProfilesOff(e)) return emptyList()
            // A plain 404 means no continuity yet. Other HTTP errors reach the caller, and hydrate
            // catches them.
            if (e.code() == 404) emptyList() else throw e
        }
    }

    suspend fun get(catalog: String, contentId: String): ContinuityItemDto? {
        if (!ProfilesCapability.remoteEnabled) return null
        return try {
            api.getContinuity(normalizeCatalog(catalog), contentId)
        } catch (e: HttpException) {
            if (disableIfProfilesOff(e)) return null
            if (e.code() == 404) null else throw e
        }
    }

    suspend fun put(
        catalog: String,
        contentId: String,
        positionMs: Long,
        durationMs: Long? = null,
        completed: Boolean? = null,
        seriesId: String? = null,
        season: Int? = null,
        episode: Int? = null,
    ): ContinuityItemDto? {
        if (!ProfilesCapability.remoteEnabled) return null
        // Negative positions or durations are rejected; a null duration counts as 0 and passes.
        if (positionMs < 0 || (durationMs ?: 0) < 0) return null
        val normalizedCatalog = normalizeCatalog(catalog)
        // Read once so every extended field in this request follows the same capability value.
        val supportsSyncFields = ProfilesCapability.supportsSyncFields
        // seriesId is dropped when blank or unsupported; season and episode follow only the
        // capability. Example: with 0 ms as the current time, clientUpdatedAt is
        // "1970-01-01T00:00:00Z".
        val request = ContinuityPutRequest(
            catalog = normalizedCatalog,
            contentId = contentId,
            positionMs = positionMs,
            durationMs = durationMs,
            completed = completed,
            seriesId = seriesId.takeIf { supportsSyncFields && !it.isNullOrBlank() },
            season = season.takeIf { supportsSyncFields },
            episode = episode.takeIf { supportsSyncFields },
            clientUpdatedAt = if (supportsSyncFields) isoOf(System.currentTimeMillis()) else null,
        )
        return try {
            val saved = putWithFallback(request)
            // Tras un envío aceptado, drena también los pendientes de la outbox.
            if (outbox.size() > 0) flushPending()
            saved
        } catch (e: HttpException) {
            if (disableIfProfilesOff(e)) return null
            if (e.code() in 500..599 || e.code() == 429) {
                // The queued copy keeps only catalog, id, position, duration and completion, so a
                // later flush sends no series, season or episode fields.
                queue(normalizedCatalog, contentId, positionMs, durationMs, completed)
                null
            } else {
                // Client errors other than the profiles-off case reach the caller and are not
                // queued.
                throw e
            }
        } catch (_: IOException) {
            queue(normalizedCatalog, contentId, positionMs, durationMs, completed)
            null
        }
    }

    suspend fun putWatchlist(catalog: String, contentId: String) {
        if (!ProfilesCapability.remoteEnabled) return
        // Catalogs that are neither a movie nor a series form return early without any network
        // call.
        val normalizedCatalog = watchlistCatalog(catalog) ?: return
        try {
            api.putWatchlist(WatchlistItemDto(normalizedCatalog, contentId))
        } catch (e: HttpException) {
            // Only the profiles-off 404 is absorbed; an IOException is not caught here.
            if (!disableIfProfilesOff(e)) throw e
        }
    }

    suspend fun deleteWatchlist(catalog: String, contentId: String) {
        if (!ProfilesCapability.remoteEnabled) return
        val normalizedCatalog = watchlistCatalog(catalog) ?: return
        try {
            api.deleteWatchlist(WatchlistItemDto(normalizedCatalog, contentId))
        } catch (e: HttpException) {
            if (!disableIfProfilesOff(e)) throw e
        }
    }

    suspend fun hydrate(dao: ProgressDao) {
        if (!ProfilesCapability.remoteEnabled) return
        try {
            // Pending writes go out before the read, so the server already has them when recent is
            // fetched; cancellation is rethrown so the coroutine can still be cancelled.
            flushPending()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Un fallo del flush no impide el hydrate.
        }
        val items = try {
            // On failure the DAO is untouched and the hook does not run. When remote access is
            // disabled, recent returns an empty list.
            recent(40)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            XtvTrace.failed("CONTINUITY_HYDRATE", e)
            return
        }
        var saved = 0
        var skippedShort = 0
        var skippedEpisodesNoSeries = 0
        var completedCleared = 0
        items.forEach { remote ->
            val type = when (remote.catalog.uppercase()) {
                "MOVIES" -> "movie"
                "SERIES" -> "episode"
                else -> return@forEach
            }

            val contentId = remote.contentId

            // Repo legacy local guarda positionMs en ProgressEntity.progressMs.
            val local = dao.getProgressFor(type, contentId)

            // Si en el servidor el contenido quedó completado y la marca es más
            // nueva que lo que conocemos localmente, limpiamos el espejo local.
            if (remote.completed && local != null) {
                val remoteUpdated = ContinuityPolicy.parseUpdatedAt(remote.updatedAt)
                // Only a strictly newer remote completion deletes the local row; equal timestamps
                // fall through to the normal merge.
                if (remoteUpdated > local.lastUpdated) {
                    dao.deleteProgress(local.contentId)
                    completedCleared++
                    return@forEach
                }
            }

            // Local position and timestamp default to 0 when there is no local row, and the policy
            // weighs them against the remote item.
            val effectiveResume = ContinuityPolicy.resolveResume(
                local?.progressMs ?: 0L,
                local?.lastUpdated ?: 0L,
                remote,
            )
            // A positive remote duration wins, then the local one, otherwise 0.
            val effectiveDurationMs = if (remote.durationMs > 0) remote.durationMs else (local?.durationMs ?: 0L)

            // Example: a resume of 9_500 ms is skipped, while 10_000 ms with a known duration goes
            // on.
            if (effectiveResume < 10_000L || effectiveDurationMs <= 0L) {
                skippedShort++
                return@forEach
            }

            // Un episodio sin seriesId conocido no se persiste.
            val effectiveSeriesId = local?.seriesId?.takeIf { it.isNotBlank() }
                ?: remote.seriesId?.takeIf { it.isNotBlank() }
            // The local seriesId is preferred over the remote one, and blank values count as
            // missing.
            if (type == "episode" && effectiveSeriesId == null) {
                skippedEpisodesNoSeries++
                return@forEach
            }

            // Counted before the save; if saveProgress throws, the exception leaves hydrate and
            // neither the trace nor the hook runs.
            saved++
            dao.saveProgress(
                ProgressEntity(
                    contentId = "$type::${remote.contentId}",
                    progressMs = effectiveResume,
                    durationMs = effectiveDurationMs,
                    lastUpdated = maxOf(local?.lastUpdated ?: 0L, ContinuityPolicy.parseUpdatedAt(remote.updatedAt)),
                    kind = type,
                    seriesId = effectiveSeriesId,
                ),
            )
        }
        XtvTrace.note(
            "CONTINUITY_HYDRATE",
            "items=${items.size} saved=$saved skippedShort=$skippedShort skippedEpisodesNoSeries=$skippedEpisodesNoSeries completedCleared=$completedCleared",
        )
        // Hook posterior: corre solo si el fetch anterior tuvo éxito; ante error
        // se sale por el catch de arriba y no llega aquí.
        try {
            // Also runs when the remote list was empty.
            afterHydrate?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Un fallo del hook se ignora.
        }
    }

    /**
     * Envío con una única degradación (sin campos extendidos) ante 400/422 si la
     * petición llevaba alguno de ellos. No reintenta más de una vez.
     */
    private suspend fun putWithFallback(req: ContinuityPutRequest): ContinuityItemDto {
        try {
            return api.putContinuity(req)
        } catch (e: HttpException) {
            // Downgrades only if the request carried an extended field; a plain 400 or 422 is
            // rethrown.
            if ((e.code() == 400 || e.code() == 422) &&
                (req.seriesId != null || req.season != null || req.episode != null ||
                    req.clientUpdatedAt != null || req.deviceId != null || req.opId != null)
            ) {
                // Records contract version 0 before the single retry; an exception from the retry
                // leaves this method uncaught.
                ProfilesCapability.contractVersion = 0
                XtvTrace.note("CONTINUITY_FLUSH", "contract=downgraded")
                return api.putContinuity(
                    req.copy(
                        seriesId = null, season = null, episode = null,
                        clientUpdatedAt = null, deviceId = null, opId = null,
                    ),
                )
            }
            throw e
        }
    }

    private fun isoOf(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    private fun queue(catalog: String, contentId: String, positionMs: Long, durationMs: Long?, completed: Boolean?) {
        // A null duration is stored as 0, and a null completion as false.
        outbox.enqueue(scope, catalog, contentId, positionMs, durationMs ?: 0L, completed == true)
        XtvTrace.note("CONTINUITY_QUEUED", "pending=${outbox.size()}")
    }

    /**
     * Unknown catalogs are only uppercased, for example "kids" becomes "KIDS".
     */
    private fun normalizeCatalog(catalog: String): String = when (catalog.uppercase()) {
        "MOVIE", "MOVIES", "VOD" -> "MOVIES"
        "SERIE", "SERIES" -> "SERIES"
        "LIVE", "CHANNELS", "TV" -> "LIVE"
        else -> catalog.uppercase()
    }

    private fun watchlistCatalog(catalog: String): String? = when (catalog.lowercase()) {
        "movie", "movies" -> "movie"
        "series", "serie" -> "series"
        else -> null
    }

    private fun disableIfProfilesOff(error: HttpException): Boolean {
        // A body that cannot be read is treated as empty, so the check then returns false.
        val raw = try {
            error.response()?.errorBody()?.string().orEmpty()
        } catch (_: Exception) {
            ""
        }
        // Needs both the 404 and the marker; a plain 404 returns false and is left to the caller's
        // own 404 handling.
        if (error.code() == 404 && raw.contains("PROFILES_NOT_ENABLED")) {
            ProfilesCapability.suspendRemote()
            XtvTrace.note("PROFILES_NOT_ENABLED", "http=404 retryAfterMs=600000")
            return true
        }
        return false
    }
}
