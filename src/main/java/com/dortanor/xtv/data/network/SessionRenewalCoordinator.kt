/*
 * Serializes session renewal: each caller passes the access token that failed, and under one mutex
 * the coordinator returns a token another caller already obtained, exchanges the stored
 * credentials within a timeout, or returns null. A new session is saved only if the store still
 * holds the credentials the exchange started from. Timeouts and transient errors block retries of
 * the same token for five seconds. A 401 or 403 with a known rejection reason clears the session
 * and raises sessionExpired until authenticated() is called.
 */
package com.dortanor.xtv.data.network

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

internal class SessionRenewalCoordinator(
    private val store: SessionStore,
    private val exchange: suspend (SessionCredentials) -> SessionCredentials,
    private val timeoutMillis: Long = 20_000,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val mutex = Mutex()
    private val expired = MutableStateFlow(false)
    // failedToken and retryAfter are only touched inside the mutex, so the back-off check and
    // update never interleave.
    private var failedToken: String? = null
    private var retryAfter = 0L

    val sessionExpired: StateFlow<Boolean> = expired

    fun authenticated() {
        expired.value = false
    }

    suspend fun renew(failedAccessToken: String?): String? = mutex.withLock {
        val current = store.loadSession() ?: return@withLock null
        // Another caller already renewed the session while we waited for the lock.
        if (failedAccessToken != null && current.accessToken != failedAccessToken) {
            return@withLock current.accessToken
        }
        // Example: a timeout at 10000 ms sets retryAfter to 15000, so renewing the same token at
        // 12000 returns null without calling exchange.
        if (failedToken == current.accessToken && nowMillis() < retryAfter) return@withLock null
        try {
            val renewed = withTimeout(timeoutMillis) { exchange(current) }
            require(renewed.accessToken.isNotBlank() && !renewed.refreshToken.isNullOrBlank())
            // Compare-and-swap against current; if the store changed meanwhile, whatever it now
            // holds is returned.
            if (store.replaceSession(expected = current, replacement = renewed)) {
                failedToken = null
                authenticated()
                renewed.accessToken
            } else {
                store.snapshot()?.accessToken
            }
        } catch (failure: TimeoutCancellationException) {
            deferRetry(current.accessToken)
            null
        } catch (failure: CancellationException) {
            // Other cancellations are rethrown so the caller's coroutine still cancels; timeouts
            // are caught first above.
            throw failure
        } catch (failure: Exception) {
            if (isDefinitiveSessionRejection(failure)) {
                // expired is raised only when this call actually removed the session.
                if (store.replaceSession(expected = current, replacement = null)) expired.value = true
            } else {
                deferRetry(current.accessToken)
            }
            null
        }
    }

    private fun deferRetry(token: String) {
        failedToken = token
        retryAfter = nowMillis() + 5_000
    }

    private fun isDefinitiveSessionRejection(failure: Exception): Boolean {
        if (failure is HttpException && failure.code() in setOf(401, 403)) {
            val reason = runCatching {
                // Only the first chunk of the error body is inspected.
                val payload = failure.response()?.errorBody()
                    ?.charStream()
                    ?.use { reader ->
                        val buffer = CharArray(4096)
                        val read = reader.read(buffer)
                        if (read > 0) String(buffer, 0, read) else ""
                    }
                    ?: return@runCatching null
                // Any read, parse or missing-field failure leaves reason null, which matches no
                // entry, so the error is treated as transient.
                val body = Json.parseToJsonElement(payload).jsonObject
                (body["code"] ?: body["error"])
                    ?.jsonPrimitive
                    ?.contentOrNull
            }.getOrNull()
            return reason in setOf(
                "INVALID_REFRESH_TOKEN",
                "REFRESH_TOKEN_EXPIRED",
                "DEVICE_INACTIVE",
                "DEVICE_NOT_REGISTERED",
                "KEY_NOT_FOUND",
                "INVALID_PROOF_OF_POSSESSION",
            )
        }
        return false
    }
}
