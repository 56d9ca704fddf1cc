/*
 * Counts request generations; invalidate bumps the counter so no earlier begin value stays
 * current.
 */
package com.dortanor.xtv.player

class PlaybackRequestGate {
    private var generation = 0L
    fun begin(): Long {
        generation += 1
        return generation
    }
    fun isCurrent(request: Long): Boolean = generation == request
    fun invalidate() {
        generation += 1
    }
}
