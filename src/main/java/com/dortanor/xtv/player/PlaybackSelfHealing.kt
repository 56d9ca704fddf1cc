/*
 * Sorts failures of a ticket request into transient ones worth retrying and lasting ones, and
 * turns them into Spanish messages for the user. `retryTransient` wraps a suspending call and uses
 * `isTransientTicketFailure` to decide whether to wait and call again. `ticketFailureMessage`
 * picks its text from the HTTP status that `ticketFailureStatus` extracts, and falls back to the
 * exception type.
 */
package com.dortanor.xtv.player

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import retrofit2.HttpException

/**
 * HTTP 5xx, 408 and 429, plus any `IOException`, count as transient; every other status, such as
 * 404, does not.
 */
internal fun isTransientTicketFailure(error: Throwable): Boolean =
    when (error) {
        is HttpException -> error.code() in 500..599 || error.code() == 408 || error.code() == 429
        is IOException -> true
        else -> false
    }

/**
 * Returns null for anything that is not an `HttpException`.
 */
internal fun ticketFailureStatus(error: Throwable): Int? = (error as? HttpException)?.code()

internal fun ticketFailureMessage(error: Throwable): String =
    when {
        ticketFailureStatus(error) == 404 || ticketFailureStatus(error) == 410 ->
            "Este contenido no está disponible por ahora."
        ticketFailureStatus(error) == 429 ->
            "Hay muchas solicitudes. Espera unos segundos e intenta de nuevo."
        error is IOException ->
            "Sin conexión con el servidor. Revisa tu red e intenta de nuevo."
        else -> "No se pudo autorizar el contenido. Intenta de nuevo."
    }

// Runs block, retrying transient failures once per entry in delaysMs after waiting that long.
internal suspend fun <T> retryTransient(
    delaysMs: List<Long>,
    block: suspend () -> T,
): T {
    var attempt = 0
    while (true) {
        try {
            return block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown first, so a cancelled coroutine stops instead of being
            // retried.
            throw error
        } catch (error: Throwable) {
            // With `delaysMs` of [500, 1000], `block` runs at most three times; an empty list
            // means it runs only once.
            if (attempt >= delaysMs.size || !isTransientTicketFailure(error)) {
                throw error
            }
            delay(delaysMs[attempt])
            attempt += 1
        }
    }
}
