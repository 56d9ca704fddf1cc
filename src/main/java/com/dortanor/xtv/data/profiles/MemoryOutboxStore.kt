/*
 * Keeps one outbox string in memory. Each save overwrites it, and nothing outlives the process.
 */
package com.dortanor.xtv.data.profiles

/** Cola de salida guardada en memoria. */
class MemoryOutboxStore : OutboxStore {
    @Volatile private var raw: String? = null
    override fun load(): String? = raw
    override fun save(raw: String) { this.raw = raw }
}
