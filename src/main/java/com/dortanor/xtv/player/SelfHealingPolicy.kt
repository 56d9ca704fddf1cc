/*
 * Turns a classified playback failure into one recovery action, using per-content counters and
 * fixed limits, and also supplies retry delays and stall limits. The caller should call track
 * whenever the content changes and decide on each failure. It should call consumeReauthorization
 * only when a reauthorization is actually carried out, and markStable once isStable reports enough
 * playing time. The counters are plain mutable fields with no locking.
 */
package com.dortanor.xtv.player

import androidx.media3.common.PlaybackException
import java.io.IOException
import kotlin.ranges.coerceIn

/**
 * Policy pura da recuperação automática do player. Ela nunca conhece URL interna web/CDN:
 * trabalha apenas com classificações seguras e limiares locais deste cliente.
 *
 * A decisão é ordenada por causa: volta ao vivo antes de reautorizar.
 */
class SelfHealingPolicy(
    private val maxAutoReauthorizations: Int = 3,
    private val ticketLifetimeMs: Long = 12L * 60L * 60L * 1000L,
    private val stableAfterMs: Long = 20_000L,
) {
    private var key: String? = null
    private var reauthorizations = 0
    private var edgeJumps = 0
    private var restarts = 0

    /**
     * Repeating the same key keeps the counters, so the limits apply across failures of one
     * content; a new key clears all three.
     */
    fun track(contentKey: String) {
        if (contentKey == key) return
        key = contentKey
        reauthorizations = 0
        edgeJumps = 0
        restarts = 0
    }

    /**
     * Restarts are not cleared, so the one allowed player restart is spent at most once per
     * content even after stable playback.
     */
    fun markStable() {
        reauthorizations = 0
        edgeJumps = 0
    }

    fun isStable(playingForMs: Long) = playingForMs >= stableAfterMs

    fun ticketStale(issuedAtMs: Long, nowMs: Long) = nowMs - issuedAtMs >= ticketLifetimeMs

    /**
     * decide never counts reauthorizations itself. A RETRY_TRANSPORT with three retries already
     * used, or with a stale ticket, falls through to REAUTHORIZE while fewer than
     * maxAutoReauthorizations have been consumed. Any other unmatched recovery kind takes the same
     * path.
     */
    fun decide(
        recovery: PlaybackRecovery,
        transportRetries: Int,
        ticketIsStale: Boolean,
    ): Action = when {
        recovery == PlaybackRecovery.TERMINAL -> Action.GIVE_UP

        recovery == PlaybackRecovery.LIVE_EDGE ->
            if (edgeJumps < MAX_EDGE_JUMPS) {
                edgeJumps++
                Action.LIVE_EDGE
            } else {
                Action.GIVE_UP
            }

        recovery == PlaybackRecovery.RESTART_PLAYER ->
            if (restarts < MAX_RESTARTS) {
                restarts++
                Action.RESTART_PLAYER
            } else {
                Action.GIVE_UP
            }

        recovery == PlaybackRecovery.RETRY_TRANSPORT &&
            transportRetries < MAX_TRANSPORT_RETRIES &&
            !ticketIsStale -> Action.TRANSPORT_RETRY

        reauthorizations < maxAutoReauthorizations -> Action.REAUTHORIZE
        else -> Action.GIVE_UP
    }

    fun consumeReauthorization(): Int {
        reauthorizations += 1
        return reauthorizations
    }

    /**
     * Live attempts index the table with clamping: attempt 1 gives 300 ms, 2 gives 800, and 0
     * gives 300, while 5 or more gives 1500. Non-live delays grow linearly, so attempt 3 waits
     * 3000 ms.
     */
    fun transportRetryDelayMs(live: Boolean, attempt: Int): Long =
        if (live) {
            LIVE_RETRY_DELAYS[(attempt - 1).coerceIn(0, LIVE_RETRY_DELAYS.lastIndex)]
        } else {
            attempt * 1_000L
        }

    fun reauthorizationDelayMs(attempt: Int): Long = when (attempt) {
        1 -> 0L
        2 -> 600L
        else -> 1_500L
    }

    /**
     * With live playback, the first attempt is never reported; attempts from 2 onward are.
     */
    fun shouldReportSourceFailure(live: Boolean, attempt: Int): Boolean = live && attempt >= 2

    fun stallLimitMs(live: Boolean): Long = if (live) 10_000L else 25_000L

    /**
     * Turns a failure raised outside the player into a PlaybackException: an I/O failure counts as
     * a network error, anything else as unspecified.
     */
    fun classify(error: Throwable): PlaybackException =
        error as? PlaybackException ?: PlaybackException(
            error.javaClass.simpleName,
            error,
            if (error is IOException) PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            else PlaybackException.ERROR_CODE_UNSPECIFIED,
        )

    enum class Action {
        TRANSPORT_RETRY,
        REAUTHORIZE,
        LIVE_EDGE,
        RESTART_PLAYER,
        GIVE_UP,
    }

    companion object {
        const val MAX_TRANSPORT_RETRIES = 3
        const val MAX_EDGE_JUMPS = 5
        const val MAX_RESTARTS = 1
        private val LIVE_RETRY_DELAYS = longArrayOf(300L, 800L, 1_500L)
    }
}
