/*
 * Keeps one parental access grant in memory with a deadline on the elapsedRealtime clock. unlock
 * sets the grant and deadline, current drops them once the deadline passes, and clear wipes them,
 * all under one lock.
 */
package com.dortanor.xtv.data.security

import android.os.SystemClock

/** Acceso adulto efímero y solo en memoria; nunca se persiste a disco. */
object XtvParentalAccessSession {
    // Estado protegido por [lock].
    private var token: String? = null
    private var expiresAt: Long = 0L
    private val lock = Any()

    fun unlock(grant: String, ttlSeconds: Int) {
        synchronized(lock) {
            token = grant.ifBlank { null }
            // The lifetime is clamped to between 1 and 900 seconds, so 0 becomes 1 s and 3600
            // becomes 900 s. A blank grant stores null but still sets a deadline.
            expiresAt = SystemClock.elapsedRealtime() + ttlSeconds.coerceIn(1, 900) * 1000L
        }
    }

    fun current(): String? = synchronized(lock) {
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            token = null
            expiresAt = 0L
        }
        token
    }

    fun clear() {
        synchronized(lock) {
            token = null
            expiresAt = 0L
        }
    }
}
