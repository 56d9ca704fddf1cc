/*
 * Keeps a process-wide, size-capped map from logical stream id to variant group id, filled from
 * experience rows and read whenever an id must be translated. The map is in access order, so every
 * remember write and every resolve read moves an entry to the end, and removeEldestEntry drops the
 * least recently touched entry once size passes 400. Every method is synchronized because even a
 * get on this map reorders entries.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.LiveExperienceRowDto

/**
 * Registry global que traduce el stream-id logico de cada canal Live al
 * `group_id` de la variante donde vive.
 *
 * Limitado a [LIMIT] streams por orden de uso: al superarlo se desaloja el de
 * uso menos reciente.
 */
object LiveVariantRegistry {

    private const val LIMIT = 400

    // access-order: al llenarse el limite, [remember] desaloja el menos usado
    private val ids = object : LinkedHashMap<String, String>(LIMIT, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, String>?) = size > LIMIT
    }

    /** Agrega al registry las variantes (r02) de los canales de [rows]. */
    @Synchronized
    fun remember(rows: List<LiveExperienceRowDto>) {
        rows.forEach { row ->
            val streamId = row.channel?.streamId
            val groupId = row.groupId
            // A later matching row for the same stream id overwrites the group id stored earlier.
            if (row.kind == "CHANNEL" && !streamId.isNullOrBlank() &&
                groupId != null && groupId.startsWith("r02_")
            ) {
                ids[streamId] = groupId
            }
        }
    }

    /**
     * Traduce un stream-id logico a su group-id de variante, o [id] si se
     * desconoce. Marca el acceso como reciente para el orden least-used.
     */
    @Synchronized
    fun resolve(id: String): String = ids[id] ?: id

    /** Vacia el registry. */
    @Synchronized
    fun clear() {
        ids.clear()
    }
}
