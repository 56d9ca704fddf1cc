/*
 * Pure decision rules for continuity sync. They decide whether a position counts as completed and
 * whether a tick is worth sending. They also parse server timestamps and pick the resume position
 * that wins between local and remote.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.ContinuityItemDto
import java.time.Instant
import kotlin.ranges.coerceAtLeast

/**
 * Reglas puras de continuity. Sin side effects, sin Android ni red — todo testeable
 * en JVM.
 */
object ContinuityPolicy {

    /** A partir de esta fracción de `durationMs` se marca completado automáticamente. */
    const val COMPLETED_RATIO = 0.95

    /** Intervalo mínimo entre envíos en playback normal. */
    const val MIN_INTERVAL_MS = 15_000L

    /**
     * Umbral mínimo para reportar progreso: sesiones cortas accidentales NO registran
     * resume remoto.
     */
    const val MIN_REPORT_POSITION_MS = 10_000L

    /** ¿El item cuenta como completado? Explícito tiene prioridad; si no, por ratio. */
    fun isCompleted(positionMs: Long, durationMs: Long, explicit: Boolean?): Boolean {
        if (explicit == true) return true
        if (positionMs < 0 || durationMs <= 0) return false
        // For example, 95,000 ms out of 100,000 ms gives exactly 0.95, so it counts as completed;
        // a zero duration was already rejected above.
        return positionMs.toDouble() / durationMs.toDouble() >= COMPLETED_RATIO
    }

    /**
     * ISO-8601 → epoch ms. null/blank/inválido → 0 (más viejo que cualquier valor real,
     * nunca gana la comparación contra un epoch>0).
     */
    fun parseUpdatedAt(updatedAt: String?): Long =
        try {
            if (updatedAt.isNullOrBlank()) 0L else Instant.parse(updatedAt).toEpochMilli()
        } catch (_: Exception) {
            // Any parse failure maps to 0 instead of throwing.
            0L
        }

    /**
     * Resume: compara fechas reales [parseUpdatedAt] (servidor) vs [localUpdatedAtMs]
     * (cliente). El item más NUEVO gana:
     *  - remoto completado o posición bajo [MIN_REPORT_POSITION_MS] ⇒ resume = 0
     *  - remoto igual o más reciente que el local ⇒ resume = remoto.positionMs · sino ⇒ local
     *  - sin remoto ⇒ resume = local
     */
    fun resolveResume(localPositionMs: Long, localUpdatedAtMs: Long, remote: ContinuityItemDto?): Long {
        // A negative local position is clamped to 0.
        val local = localPositionMs.coerceAtLeast(0L)
        if (remote == null) return local
        // A completed remote entry, or one under 10,000 ms, resets resume to 0 even when the local
        // data is newer.
        if (remote.completed || remote.positionMs < MIN_REPORT_POSITION_MS) return 0L
        // Ties go to the remote. An unparseable remote date becomes 0, so any positive local
        // timestamp wins.
        return if (parseUpdatedAt(remote.updatedAt) >= localUpdatedAtMs) {
            remote.positionMs.coerceAtLeast(0L)
        } else {
            local
        }
    }

    /**
     * ¿Se debe enviar este tick? Un ítem completado se envía siempre, aunque esté bajo
     * [MIN_REPORT_POSITION_MS]; si no, hace falta llegar a ese mínimo de posición.
     */
    fun shouldSend(positionMs: Long, durationMs: Long, completed: Boolean): Boolean {
        if (positionMs < 0 || durationMs < 0) return false
        // Completion skips the minimum-position check, so finishing a short item is still
        // reported.
        if (completed) return true
        return positionMs >= MIN_REPORT_POSITION_MS
    }
}
