/*
 * Sends playback progress for one catalog and contentId through the repository, but only when the
 * remote flag, the send policy and a per-instance throttle all allow it. Each tick first works out
 * completion, then checks the position threshold, then checks the time since the last accepted
 * tick.
 */
package com.dortanor.xtv.data.profiles

import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast

/**
 * Throttle de PUSH remoto para reportar progreso de continuity desde un player.
 *
 * Solo envía con el flag remoto habilitado y pasando la compuerta de `shouldSend`
 * (ver [ContinuityPolicy.MIN_REPORT_POSITION_MS]) y el intervalo mínimo entre envíos.
 *
 * El remoto es SIEMPRE best-effort: cualquier error se registra y no afecta al playback.
 */
class ContinuityReporter(
    private val repo: ContinuityRepository,
    private val catalog: String,
    private val contentId: String,
    private val intervalMs: Long = ContinuityPolicy.MIN_INTERVAL_MS,
) {
    /**
     * MIN_VALUE marks that nothing has been sent yet, so the first tick that qualifies is never
     * throttled.
     */
    private var lastSentAt = Long.MIN_VALUE

    /**
     * @param nowMs epoch ms actuales (inyectable para tests deterministas).
     * @param force true ⇒ salta el guard de [intervalMs].
     * @param completed null ⇒ se deduce por ratio [ContinuityPolicy.isCompleted].
     */
    suspend fun tick(
        positionMs: Long,
        durationMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        force: Boolean = false,
        completed: Boolean? = null,
    ) {
        if (!ProfilesCapability.remoteEnabled) return
        val completedFlag = ContinuityPolicy.isCompleted(positionMs, durationMs, completed)
        if (!ContinuityPolicy.shouldSend(positionMs, durationMs, completedFlag)) return
        // For example, with the 15,000 ms default, ticks at 0 and 10,000 send only the first;
        // force skips this check.
        if (!force && lastSentAt != Long.MIN_VALUE && nowMs - lastSentAt < intervalMs) return
        // The time is recorded before the call, so a failed put still throttles the next tick.
        lastSentAt = nowMs
        try {
            repo.put(
                catalog,
                contentId,
                positionMs = positionMs.coerceAtLeast(0L),
                durationMs = durationMs.coerceAtLeast(0L),
                completed = if (completedFlag) true else null,
            )
            XtvTrace.event("CONTINUITY_PROGRESS", null, contentId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops, while other errors
            // are only traced.
            throw e
        } catch (t: Throwable) {
            // Best-effort: el fallo solo se registra, no se reintenta aquí.
            XtvTrace.failed("CONTINUITY_PROGRESS", t)
        }
    }
}
