/*
 * Builds a repeatable op id from catalog and contentId hashed together into a 32-bit value,
 * followed by the non-negative updatedAtMs, both written in base 36.
 */
package com.dortanor.xtv.data.profiles

import kotlin.ranges.coerceAtLeast

/**
 * Genera el `opId` estable de una op de continuity:
 * `op.<hash(catalog|contentId)>.<base36(updatedAtMs)>`.
 *
 * El hash cubre catalog y contentId juntos: dos ítems con el mismo contentId en
 * catálogos distintos reciben opIds distintos.
 *
 * FNV-1a (32-bit); base36 mantiene el `opId` corto y URL-safe. Para la misma tupla
 * siempre produce el mismo valor (no depende de estado mutable).
 */
object ContinuityOpId {
    fun of(catalog: String, contentId: String, updatedAtMs: Long): String {
        val s = "$catalog|$contentId"
        var h = 0x811c9dc5L // 2166136261, offset basis FNV (unsigned 32-bit)
        for (i in s.indices) {
            h = h xor s[i].code.toLong()
            // The mask cuts h back to 32 unsigned bits after each multiply, so it never overflows
            // and toString(36) never gets a negative value.
            h = (h * 0x01000193L) and 0xffffffffL
        }
        return "op.${h.toString(36)}.${updatedAtMs.coerceAtLeast(0L).toString(36)}"
    }
}
