/*
 * check holds the instance lock only to choose or start a Deferred in scope, then awaits it
 * outside the lock, so concurrent callers share one fetch without blocking each other.
 */
package com.dortanor.xtv.ui.updates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Keeps at most one foreground OTA check running. A check that is still in
 * flight is shared, a finished one is reused only within the same foreground
 * session, and a cancelled one is always started again.
 */
internal class OtaForegroundCheckPolicy(
    private val scope: CoroutineScope,
) {
    /**
     * Foreground session of the most recent caller, paired with its Deferred; rewritten on every
     * call.
     */
    private var cachedCheck: Pair<Long, Deferred<OtaCheck>>? = null

    suspend fun check(
        foregroundSession: Long,
        fetch: suspend () -> OtaCheck,
    ): OtaCheck {
        val call = synchronized(this) {
            val cached = cachedCheck
            // A running check from an older session is shared, but a finished one serves only its
            // own session; session 3's result is fetched again when session 4 asks.
            val reusable = cached?.takeIf { (checkSession, deferred) ->
                !deferred.isCancelled &&
                    (checkSession == foregroundSession || deferred.isActive)
            }
            val deferred = reusable?.second
                ?: scope.async { fetch() }
            // Storing the caller's session means a running check reused by a newer session is
            // afterwards reused only by that newer session.
            cachedCheck = foregroundSession to deferred
            deferred
        }
        return call.await()
    }
}
