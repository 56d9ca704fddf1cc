/*
 * Computes retry delays that double from BASE_MS with each attempt and stop at MAX_MS.
 */
package com.dortanor.xtv.data.profiles

import kotlin.ranges.coerceAtMost

/**
 * Backoff exponencial del reintento: 30s,1m,2m,4m,...,cap 15min. [delayMs(1)] = primer reintento.
 */
object ContinuityBackoff {
    const val BASE_MS = 30_000L
    const val MAX_MS = 15 * 60 * 1000L

    fun delayMs(attempts: Int): Long {
        if (attempts <= 0) return 0L
        // Capping the exponent at 20 keeps the shift within Long range; for example, attempt 3
        // gives 30,000 shl 2 = 120,000 ms.
        val exp = (attempts - 1).coerceAtMost(20)
        return (BASE_MS shl exp).coerceAtMost(MAX_MS)
    }
}
