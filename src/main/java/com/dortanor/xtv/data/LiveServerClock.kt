package com.dortanor.xtv.data

class LiveServerClock(
    private val elapsed: () -> Long,
    private val wall: () -> Long,
) {
    private var anchorUtc: Long? = null
    private var anchorElapsed = 0L

    @Synchronized
    fun synchronize(serverTimeUtc: String) {
        epoch(serverTimeUtc)?.let {
            anchorUtc = it
            anchorElapsed = elapsed()
        }
    }

    // Server time from the last sync advanced by elapsed time; wall clock until synced.
    @Synchronized
    fun nowMillis(): Long {
        val base = anchorUtc ?: return wall()
        return base + (elapsed() - anchorElapsed).coerceAtLeast(0L)
    }
}
