/*
 * Keeps at most one pending continuity update per catalog:contentId key in a bounded map, with
 * every public method locked on the instance. Callers enqueue updates and poll due() for entries
 * whose retry time has passed. After sending, they report back through succeeded() or failed()
 * with the updatedAtMs they sent, so an update queued meanwhile is neither dropped nor delayed.
 * The state is saved and loaded through toJson() and restore(), and trim() bounds the size by
 * evicting the oldest updatedAtMs.
 */
package com.dortanor.xtv.data.profiles

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Cola (outbox) de updates de continuity no enviados, por [OutboxEntry.key]
 * (`catalog:contentId`):
 *  - Key única por (catalog, contentId). Upsert por key.
 *  - Último-gana: un update más nuevo REEMPLAZA al viejo; un update con `updatedAtMs` más
 *    viejo que el ya encolado se ignora.
 *  - Reintentos con backoff exponencial ([ContinuityBackoff]).
 *  - [expire] descarta los pending con `updatedAtMs` anterior a un corte.
 *  - Persistencia opcional vía [toJson]/[restore]; [DEFAULT_MAX] evicta los más viejos
 *    primero para acotar el tamaño.
 *
 * Thread-safe (métodos sincronizados).
 */
class ContinuityOutbox(private val maxEntries: Int = DEFAULT_MAX) {

    /**
     * The map is keyed by keyOf(), and it keeps insertion order, but due() and trim() order
     * entries by updatedAtMs instead.
     */
    private val entries = LinkedHashMap<String, OutboxEntry>()
    private val json = Json { ignoreUnknownKeys = true }

    val size: Int @Synchronized get() = entries.size

    /** Encola/actualiza un update. Ignora si ya hay uno más nuevo para la misma key. */
    @Synchronized
    fun enqueue(
        catalog: String,
        contentId: String,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean,
        updatedAtMs: Long,
        nowMs: Long,
    ) {
        // An empty contentId or a negative position or duration is dropped without any signal to
        // the caller.
        if (contentId.isEmpty() || positionMs < 0 || durationMs < 0) return
        val key = keyOf(catalog, contentId)
        val current = entries[key]
        if (current != null && current.updatedAtMs > updatedAtMs) return // el viejo gana
        // At an equal updatedAtMs, an entry already marked completed is kept, and any further
        // update at that timestamp is ignored.
        if (current != null && current.completed && current.updatedAtMs == updatedAtMs) return // ya marcado completado en el mismo updatedAt
        // Replacing an entry resets attempts and makes it due at nowMs, so a new update does not
        // wait out the old backoff.
        entries[key] = OutboxEntry(catalog, contentId, positionMs, durationMs, completed, updatedAtMs, attempts = 0, nextAttemptAtMs = nowMs)
        trim()
    }

    /** Entries listos para intentar en [nowMs] (backoff vencido), ordenados por antigüedad. */
    @Synchronized
    fun due(nowMs: Long): List<OutboxEntry> =
        entries.values.filter { it.nextAttemptAtMs <= nowMs }.sortedBy { it.updatedAtMs }

    /**
     * Éxito: quita el entry [key] SI su `updatedAtMs` sigue siendo el que enviamos
     * ([sentUpdatedAtMs]); si ya hay un update más nuevo en cola, lo deja inmediatamente listo.
     */
    @Synchronized
    fun succeeded(key: String, sentUpdatedAtMs: Long, nowMs: Long) {
        val e = entries[key] ?: return
        // For example, the entry at 1000 is in flight when an update at 2000 is enqueued; success
        // for 1000 keeps the 2000 entry and makes it due at once.
        if (e.updatedAtMs == sentUpdatedAtMs) entries.remove(key)
        else entries[key] = e.copy(attempts = 0, nextAttemptAtMs = nowMs) // ya hay uno más nuevo, enviar ya
    }

    /** Fallo: incrementa intentos y agenda el siguiente reintento según backoff (no muta si ya hay uno más nuevo en cola). */
    @Synchronized
    fun failed(key: String, sentUpdatedAtMs: Long, nowMs: Long) {
        val e = entries[key] ?: return
        if (e.updatedAtMs != sentUpdatedAtMs) return // ya lo reemplazó un update más nuevo
        val a = e.attempts + 1
        entries[key] = e.copy(attempts = a, nextAttemptAtMs = nowMs + ContinuityBackoff.delayMs(a))
    }

    /** Expira pending con `updatedAtMs` anterior a [olderThanMs]. */
    @Synchronized
    fun expire(olderThanMs: Long) {
        // Calling removeAll on the values view also removes the matching entries from the map.
        entries.values.removeAll { it.updatedAtMs < olderThanMs }
    }

    @Synchronized
    fun snapshot(): List<OutboxEntry> = entries.values.toList()

    @Synchronized
    fun toJson(): String = json.encodeToString(ListSerializer(OutboxEntry.serializer()), snapshot())

    @Synchronized
    fun restore(raw: String?) {
        // Clearing first means that blank or undecodable input leaves the outbox empty rather than
        // holding old entries.
        entries.clear()
        if (raw.isNullOrBlank()) return
        val list = try {
            json.decodeFromString(ListSerializer(OutboxEntry.serializer()), raw)
        } catch (_: Exception) {
            return
        }
        for (e in list) {
            // Entries sin contentId se descartan al cargar.
            if (e.contentId.isEmpty()) continue
            entries[e.key] = e
        }
        trim()
    }

    /** Evicta los más viejos (updatedAtMs ascendente) cuando excede [maxEntries]. */
    private fun trim() {
        while (entries.size > maxEntries) {
            // Each eviction scans every entry, and when two entries share an updatedAtMs, the one
            // earlier in iteration order is removed.
            val oldest = entries.entries.minByOrNull { it.value.updatedAtMs } ?: return
            entries.remove(oldest.key)
        }
    }

    companion object {
        const val DEFAULT_MAX = 100
        fun keyOf(catalog: String, contentId: String): String = "$catalog:$contentId"
    }
}
