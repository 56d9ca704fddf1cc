/*
 * Caches catalogue listing pages in a bounded in-memory LRU map backed by a PageStore, classifying
 * each hit by age as fresh, stale or expired. Callers build a listing prefix with prefixOf, derive
 * page keys with keyOf, and pass both to write. Reads check memory first and copy a store hit into
 * memory. Writing a first page whose catalogue version changed drops every page under that prefix.
 * The public cache methods are synchronized on the instance.
 */
package com.dortanor.xtv.data.cache

import java.io.File
import java.security.MessageDigest

/**
 * Cache of catalogue pages, kept in memory and in a [PageStore].
 *
 * A page is addressed by a [prefix] (scope + kind + category + search) plus the page's
 * [keyOf] cursor, and stored together with a catalogue-version marker. Entries younger
 * than [freshMs] are returned as [Read.Fresh]; older entries up to [maxAgeMs] are
 * returned as [Read.Stale]; anything older is dropped and reported as a [Read.Miss].
 *
 * Invalidation: when a first page is written with a catalogue version that differs
 * from what was stored, every page of that listing is dropped ([invalidate]).
 */
class VodPageCache(
    private val store: PageStore,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val freshMs: Long = FRESH_MS,
    private val maxAgeMs: Long = MAX_AGE_MS,
    private val memoryEntries: Int = 64,
) {

    // FRESH_MS works out to 300,000 ms (5 minutes) and MAX_AGE_MS to 604,800,000 ms (7 days).
    companion object {
        /** Age up to which an entry counts as fresh. */
        const val FRESH_MS: Long = 5 * 60_000L
        /** Beyond this the entry is discarded. */
        const val MAX_AGE_MS: Long = 7 * 24 * 3600_000L

        /** Cache-key prefix addressing one category/search listing. */
        fun prefixOf(scope: String, kind: String, categoryId: String?, search: String?): String {
            // A null category maps to "all", so a null category and the literal id "all" share
            // pages.
            val cat = categoryId ?: "all"
            // Trimming and lowercasing make " Foo " and "foo" share one listing, and a null search
            // becomes "".
            val s = search?.trim()?.lowercase().orEmpty()
            // The trailing "|" keeps startsWith matching exact. For example, category "1" gives
            // "vod2|s|k|1||", which is not a prefix of category "12"'s keys.
            return "vod2|$scope|$kind|$cat|$s|"
        }

        /** Full key for one page of that listing. */
        fun keyOf(prefix: String, cursor: String?): String = prefix + (cursor ?: "first")
    }

    data class Entry(
        val payload: String,
        val catalogVersion: String?,
        val savedAtMs: Long,
    )

    sealed interface Read {
        data class Fresh(val entry: Entry) : Read   // within fresh window: no refresh needed
        data class Stale(val entry: Entry) : Read   // shown, but refresh in place
        data object Miss : Read
    }

    /** Backing store; one row per page key. */
    interface PageStore {
        fun read(key: String): Entry?
        fun write(key: String, entry: Entry)
        fun remove(key: String)
        fun removePrefix(prefix: String)
    }

    /** Bounded in-memory LRU in front of the backing store. */
    private val memory = object : LinkedHashMap<String, Entry>(memoryEntries, 0.75f, true) {
        // The map is in access order, so reads refresh recency. After each insert that pushes size
        // past memoryEntries, the least recently used entry is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean =
            size > memoryEntries
    }

    @Synchronized
    fun read(key: String): Read {
        // A memory miss falls back to the store, and a store hit is cached in memory for later
        // reads.
        val entry = memory[key] ?: store.read(key)?.also { memory[key] = it } ?: return Read.Miss
        val age = now() - entry.savedAtMs
        return when {
            // A negative age is treated as fresh. With the defaults, an age of 300,000 ms is
            // Fresh, 300,001 is Stale, and anything over 604,800,000 expires.
            age < 0 || age <= freshMs -> Read.Fresh(entry)
            age <= maxAgeMs -> Read.Stale(entry)
            else -> {
                // Expired entries are removed from both layers, so the next read is a plain miss.
                memory.remove(key)
                store.remove(key)
                Read.Miss
            }
        }
    }

    /**
     * Store one page. A *first* page carrying a catalogue version that differs from
     * the previously stored one drops the whole listing first — the content behind
     * every paging cursor may have moved.
     */
    @Synchronized
    fun write(
        prefix: String,
        key: String,
        payload: String,
        catalogVersion: String?,
        firstPage: Boolean,
    ) {
        // Invalidation needs both the new and the stored version to be non-null, so an unknown
        // version on either side never drops the listing.
        if (firstPage && catalogVersion != null) {
            val prevVersion = (memory[key] ?: store.read(key))?.catalogVersion
            if (prevVersion != null && prevVersion != catalogVersion) {
                // This also deletes the first page itself, which is written again just below.
                invalidate(prefix)
            }
        }
        val entry = Entry(payload, catalogVersion, now())
        memory[key] = entry
        store.write(key, entry)
    }

    /** Drop every cached page of one category listing. */
    @Synchronized
    fun invalidate(prefix: String) {
        // Matching keys are copied into a list before removal, so the map is not modified while
        // its key set is being iterated.
        memory.keys.filter { it.startsWith(prefix) }.forEach { memory.remove(it) }
        store.removePrefix(prefix)
    }

    @Synchronized
    fun clear() {
        memory.clear()
        // The empty prefix matches every key.
        store.removePrefix("")
    }

    // ── File backend ──────────────────────────────────────────────────────

    /**
     * One file per page under [dir] (sha of the key as the name). First line is the
     * original key (collision check + a way to enumerate prefixes), second the
     * catalogue version (empty = unknown), third the save time, rest the payload.
     * Eviction is oldest-write-first.
     */
    class FileStore(
        private val dir: File,
        private val maxFiles: Int = 400,
    ) : PageStore {
        init {
            dir.mkdirs()
        }

        /**
         * Key text never appears in file names, so any key yields a valid name.
         */
        private fun fileOf(key: String) = File(dir, sha(key) + ".page")

        override fun read(key: String): Entry? = try {
            val f = fileOf(key)
            if (!f.isFile) {
                null
            } else {
                val text = f.readText(Charsets.UTF_8)
                // A file whose stored key differs from the requested one, meaning a hash
                // collision, is reported as absent.
                parse(text)?.let { (k, entry) -> if (k == key) entry else null }
            }
        } catch (e: Exception) {
            // Unreadable or malformed files read as a miss rather than failing the caller.
            null
        }

        override fun write(key: String, entry: Entry) {
            try {
                // The page is fully written to a temporary file first, so the real file is only
                // ever replaced whole by the rename.
                val tmp = File(dir, sha(key) + ".tmp")
                tmp.writeText(
                    listOf(key, entry.catalogVersion.orEmpty(), entry.savedAtMs.toString(), entry.payload)
                        .joinToString("\n"),
                    Charsets.UTF_8,
                )
                val dest = fileOf(key)
                // If the rename fails, the old file is deleted and the rename is tried once more.
                if (!tmp.renameTo(dest)) {
                    dest.delete()
                    tmp.renameTo(dest)
                }
                // The file cap is enforced after every write.
                trim()
            } catch (e: Exception) {
                // Best-effort cache: a failed write only means a future miss.
            }
        }

        override fun remove(key: String) {
            fileOf(key).delete()
        }

        override fun removePrefix(prefix: String) {
            dir.listFiles { f -> f.name.endsWith(".page") }?.forEach { f ->
                val firstLine = try {
                    f.bufferedReader(Charsets.UTF_8).use { it.readLine() }
                } catch (e: Exception) {
                    null
                }
                // Files with an unreadable or missing first line are deleted along with the prefix
                // matches.
                if (firstLine == null || firstLine.startsWith(prefix)) f.delete()
            }
        }

        private fun trim() {
            val files = dir.listFiles { f -> f.name.endsWith(".page") } ?: return
            if (files.size <= maxFiles) return
            // Files are removed by last-modified time, oldest first. For example, 403 files with
            // maxFiles 400 deletes the 3 oldest.
            files.sortedBy { it.lastModified() }.take(files.size - maxFiles).forEach { it.delete() }
        }

        private fun parse(text: String): Pair<String, Entry>? {
            // Limiting the split to 4 parts keeps any newlines inside the payload.
            val lines = text.split("\n", limit = 4)
            if (lines.size != 4) return null
            val savedAt = lines[2].toLongOrNull() ?: return null
            return lines[0] to Entry(
                payload = lines[3],
                catalogVersion = lines[1].ifBlank { null },
                savedAtMs = savedAt,
            )
        }

        /**
         * Keeps the first 32 hex characters, which is 128 bits of the SHA-256 digest.
         */
        private fun sha(s: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(32)
    }

    /** In-memory store. */
    class MemoryStore : PageStore {
        private val rows = HashMap<String, Entry>()
        override fun read(key: String): Entry? = rows[key]
        override fun write(key: String, entry: Entry) {
            rows[key] = entry
        }

        override fun remove(key: String) {
            rows.remove(key)
        }

        override fun removePrefix(prefix: String) {
            rows.keys.filter { it.startsWith(prefix) }.forEach { rows.remove(it) }
        }

        /**
         * Counts the stored rows.
         */
        val size: Int get() = rows.size
    }
}
