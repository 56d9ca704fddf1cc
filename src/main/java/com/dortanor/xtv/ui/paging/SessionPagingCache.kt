/*
 * Caches values per key with a time limit and a size cap, building missing or expired values with
 * a factory and passing every discarded value to onEvict; all public calls lock on the instance.
 */
package com.dortanor.xtv.ui.paging

class SessionPagingCache<K : Any, V : Any>(
    private val maxEntries: Int,
    private val ttlMillis: Long = 2 * 60 * 1000L,
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val onEvict: (V) -> Unit = {},
) {
    private data class Entry<V>(val value: V, val createdAt: Long)

    init {
        require(maxEntries > 0)
        require(ttlMillis > 0)
    }

    // Access-ordered map: the least recently used entry is evicted once maxEntries is exceeded.
    private val entries: LinkedHashMap<K, Entry<V>> =
        object : LinkedHashMap<K, Entry<V>>(maxEntries, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Entry<V>>?): Boolean {
                if (size <= maxEntries) return false
                eldest?.value?.value?.let(onEvict)
                return true
            }
        }

    @Synchronized
    fun getOrPut(key: K, factory: () -> V): V {
        val now = clockMillis()
        entries[key]?.let { existing ->
            if (now - existing.createdAt in 0 until ttlMillis) {
                return existing.value
            }
        }
        entries[key]?.let {
            // The stale entry is removed before the factory runs, so onEvict sees it once.
            entries.remove(key)
            onEvict(it.value)
        }
        val value = factory()
        entries[key] = Entry(value, now)
        return value
    }

    @Synchronized
    fun size(): Int = entries.size

    @Synchronized
    fun clear() {
        entries.values.forEach { onEvict(it.value) }
        entries.clear()
    }
}
