/*
 * Timing rules of the device-code pairing screen: the countdown runs from the ticket's expiry,
 * polling follows the server's interval, an expired code is renewed on its own, and the QR carries
 * the verification URL.
 */
package com.dortanor.xtv.ui

import java.time.Instant

/** Fallback poll interval when the server sends none. */
private const val DEFAULT_POLL_INTERVAL_SECONDS = 5

/** Longest lifetime a pairing code may plausibly have; a longer countdown means a wrong clock. */
private const val MAX_PAIRING_SECONDS = 3_600L

/** The ticket expiry as epoch millis: an ISO-8601 instant or a number of epoch seconds/millis. */
fun pairingExpiryMillis(expiresAt: String?): Long? {
    val value = expiresAt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    value.toLongOrNull()?.let { number ->
        // Ten-digit values are epoch seconds, longer ones epoch millis.
        return if (number < 100_000_000_000L) number * 1_000L else number
    }
    return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}

/** Whole seconds from now until expiry, never below zero; null when the expiry is unknown. */
fun pairingSecondsLeft(expiryMillis: Long?, nowMillis: Long): Long? =
    expiryMillis?.let { ((it - nowMillis) / 1_000L).coerceAtLeast(0L) }

/** Countdown value after elapsedMillis on the monotonic clock, never below zero. */
fun pairingRemainingSeconds(initialSeconds: Long?, elapsedMillis: Long): Long? =
    initialSeconds?.let { (it - elapsedMillis / 1_000L).coerceAtLeast(0L) }

/**
 * The countdown is shown only when the starting value is plausible: a code already expired on
 * arrival, or one lasting longer than an hour, points to a wrong TV clock.
 */
fun pairingCountdownTrusted(initialSeconds: Long?): Boolean =
    initialSeconds != null && initialSeconds in 1L..MAX_PAIRING_SECONDS

/**
 * A code is renewed automatically once its known expiry has been reached. A code that arrived
 * already expired (a TV clock running ahead) is not: a new one would arrive the same way.
 */
fun pairingShouldAutoRegenerate(initialSeconds: Long?, remainingSeconds: Long?): Boolean =
    initialSeconds != null && initialSeconds > 0L && remainingSeconds != null && remainingSeconds <= 0L

/** Wait between status polls, following the server's interval. */
fun pairingPollDelayMillis(pollIntervalSeconds: Int): Long =
    (if (pollIntervalSeconds > 0) pollIntervalSeconds else DEFAULT_POLL_INTERVAL_SECONDS) * 1_000L

/** The QR carries the verification URL; without one, the code itself. */
fun pairingQrPayload(code: String, qrUrl: String?): String =
    qrUrl?.takeIf { it.isNotBlank() } ?: code

/** "m:ss", for example 95 gives "1:35". */
fun formatPairingCountdown(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0L)
    return "%d:%02d".format(safe / 60L, safe % 60L)
}
