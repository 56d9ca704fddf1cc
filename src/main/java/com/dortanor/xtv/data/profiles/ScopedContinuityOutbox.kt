/*
 * Holds one ContinuityOutbox per profile scope, with a null scope mapped to NO_PROFILE, and guards
 * every access with one lock. enqueue, ack and fail change a single scope and then save every
 * non-empty queue as one JSON map. due first expires old entries in all scopes. The constructor
 * restores the saved map before any call is made.
 */
package com.dortanor.xtv.data.profiles

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Colas de continuidad separadas por perfil; sin perfil se usa NO_PROFILE. Todas se persisten
 * juntas en el store.
 */
class ScopedContinuityOutbox(
    private val store: OutboxStore = MemoryOutboxStore(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxEntries: Int = 100,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer: KSerializer<Map<String, List<OutboxEntry>>> =
        MapSerializer(String.serializer(), ListSerializer(OutboxEntry.serializer()))
    private val lock = Any()
    private val boxes = HashMap<String, ContinuityOutbox>()

    // If decoding fails at any point, load clears every box, so the outbox starts empty instead of
    // partly restored.
    init { load() }

    fun enqueue(scope: String?, catalog: String, contentId: String, positionMs: Long, durationMs: Long, completed: Boolean) = synchronized(lock) {
        val now = clock()
        // The same clock reading is passed for both time arguments.
        box(scope).enqueue(catalog, contentId, positionMs, durationMs, completed, now, now)
        persist()
    }

    fun due(scope: String?, limit: Int = 10): List<OutboxEntry> = synchronized(lock) {
        val now = clock()
        // Expiry runs over every scope, not only the one asked for, with a cutoff of seven days
        // before now.
        boxes.values.forEach { it.expire(now - MAX_AGE_MS) }
        box(scope).due(now).take(limit)
    }

    fun ack(scope: String?, sent: OutboxEntry) = synchronized(lock) {
        // The sent entry is matched by its key together with the updatedAtMs it carried.
        box(scope).succeeded(sent.key, sent.updatedAtMs, clock())
        persist()
    }

    fun fail(scope: String?, sent: OutboxEntry) = synchronized(lock) {
        box(scope).failed(sent.key, sent.updatedAtMs, clock())
        persist()
    }

    fun size(): Int = synchronized(lock) { boxes.values.sumOf { it.size } }

    // Each new scope gets its own box with the same maxEntries cap.
    private fun box(scope: String?) = boxes.getOrPut(scope ?: NO_PROFILE) { ContinuityOutbox(maxEntries) }

    private fun persist() {
        try {
            // Empty queues are left out, so a scope with no entries is not written back.
            store.save(json.encodeToString(serializer, boxes.mapValues { it.value.snapshot() }.filterValues { it.isNotEmpty() }))
        } catch (_: Exception) { /* persistencia best-effort: los errores se ignoran */ }
    }

    private fun load() {
        try {
            val raw = store.load()
            if (raw.isNullOrBlank()) return
            val decoded = json.decodeFromString(serializer, raw)
            for ((owner, entries) in decoded) {
                val isolated = ContinuityOutbox(maxEntries)
                // Each scope's list is encoded back to a JSON string because restore takes text,
                // not entries.
                isolated.restore(json.encodeToString(ListSerializer(OutboxEntry.serializer()), entries))
                boxes[owner] = isolated
            }
        } catch (_: Exception) {
            boxes.clear()
        }
    }

    companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000
        const val NO_PROFILE = "-"
    }
}
