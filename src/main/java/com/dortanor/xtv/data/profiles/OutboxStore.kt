/*
 * Persists the whole outbox as one raw string, where null means nothing is saved.
 */
package com.dortanor.xtv.data.profiles

/** Persistencia delgada del outbox como texto crudo. */
interface OutboxStore {
    fun load(): String?
    fun save(raw: String)
}
