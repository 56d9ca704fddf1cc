/*
 * Holds a short-lived adult-access token in process memory and decides whether a category id is
 * the adult bucket. unlock stores the token with a deadline on the elapsedRealtime clock, which
 * wall-clock changes do not move. currentAccessToken returns the token until that deadline and
 * then wipes it. The token and deadline are changed together under one lock.
 */
package com.dortanor.xtv.data.security

import android.os.SystemClock

/** Identificador de categoría que marca el bucket de contenido adulto. */
const val ADULT_CATEGORY_ID = "ADULT_RESTRICTED"

/** True si la [categoryId] indica el bucket de adultos (acepta también ADULT y ADULTOS, sin distinguir mayúsculas). */
fun isAdultCategory(categoryId: String?): Boolean = when {
    // Matching ignores only case; surrounding spaces or any other spelling return false.
    categoryId == null -> false
    categoryId.equals(ADULT_CATEGORY_ID, ignoreCase = true) -> true
    categoryId.equals("ADULT", ignoreCase = true) -> true
    categoryId.equals("ADULTOS", ignoreCase = true) -> true
    else -> false
}

/**
 * Acceso adulto efímero y volátil: el token opaco solo vive en memoria y caduca
 * como mucho a los 15 minutos.
 */
object AdultAccessSession {
    @Volatile private var inMemoryToken: String? = null
    @Volatile private var expiresAtElapsedRealtimeMs: Long = 0L
    private val lock = Any()

    fun unlock(token: String, expiresInSeconds: Long) {
        // A blank token or a non-positive lifetime clears any access already granted instead of
        // leaving it in place.
        if (token.isBlank() || expiresInSeconds <= 0) {
            clear()
            return
        }
        synchronized(lock) {
            inMemoryToken = token
            // For example, 3600 seconds is capped to 900, so the deadline is now plus 900000 ms.
            expiresAtElapsedRealtimeMs =
                SystemClock.elapsedRealtime() + expiresInSeconds.coerceAtMost(15 * 60) * 1000
        }
    }

    /**
     * Because it goes through currentAccessToken, this check also clears an expired token.
     */
    fun hasValidAccess(): Boolean = currentAccessToken() != null

    fun currentAccessToken(): String? = synchronized(lock) {
        // The deadline itself already counts as expired, and after clear the deadline of 0 is
        // always expired.
        if (SystemClock.elapsedRealtime() >= expiresAtElapsedRealtimeMs) {
            inMemoryToken = null
            expiresAtElapsedRealtimeMs = 0L
            return@synchronized null
        }
        inMemoryToken
    }

    fun clear() = synchronized(lock) {
        inMemoryToken = null
        expiresAtElapsedRealtimeMs = 0L
    }
}
