/*
 * Holds one pending continuity update for a catalog item, plus a retry count and a backoff time,
 * as a value that is persisted unchanged.
 */
package com.dortanor.xtv.data.profiles

import kotlinx.serialization.Serializable

/**
 * Una actualización pendiente de continuidad (posición, duración y estado de un
 * contenido). Serializable: se persiste tal cual.
 */
@Serializable
data class OutboxEntry(
    val catalog: String,
    val contentId: String,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val updatedAtMs: Long,
    val attempts: Int = 0,
    /** No reintentar antes de este epoch-ms (backoff). */
    val nextAttemptAtMs: Long = 0,
) {
    /**
     * This getter is computed on every read and has no backing field, so it is not serialized.
     */
    val key: String get() = ContinuityOutbox.keyOf(catalog, contentId)
}
