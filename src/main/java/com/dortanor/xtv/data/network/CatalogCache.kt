/*
 * Holds one value and ETag per account and key, stamped with write time; reads grade entries as
 * hit, stale or miss.
 */
package com.dortanor.xtv.data.network

/**
 * In-memory, ETag-aware, account-scoped cache. Entries older than the caller's
 * freshness window are reported as stale rather than dropped.
 */
class CatalogCache<T> {
    /** In-memory cache slot for a key. */
    private data class Slot<T>(val value: T, val etag: String?, val atMs: Long)

    private val rows = HashMap<String, Slot<T>>()

    fun read(account: String, key: String, nowMs: Long, freshForMs: Long): CacheRead<T> {
        val slot = rows["$account|$key"] ?: return CacheRead(CacheFreshness.MISS, null, null)
        /**
         * Age equal to the window still counts: written at 1000 with window 500, a read at 1500 is
         * HIT and at 1501 is STALE.
         */
        val freshness = if (nowMs - slot.atMs <= freshForMs) CacheFreshness.HIT else CacheFreshness.STALE
        return CacheRead(freshness, slot.value, slot.etag)
    }

    fun write(account: String, key: String, value: T, etag: String?, nowMs: Long) {
        // Overwrites any earlier slot for this account and key, resetting its age.
        rows["$account|$key"] = Slot(value, etag, nowMs)
    }

    /** True if the given ETag is non-blank and equals the one stored for the key. */
    fun sameEtag(account: String, key: String, etag: String?): Boolean =
        etag != null && etag.isNotBlank() && rows["$account|$key"]?.etag == etag

}
