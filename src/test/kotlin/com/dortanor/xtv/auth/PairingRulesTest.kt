/*
 * Checks the pure functions behind the pairing screen's timer. Each is called with fixed inputs
 * and an explicit current time or elapsed time, so no clock or UI is involved.
 */
package com.dortanor.xtv.auth

import com.dortanor.xtv.ui.pairingCountdownTrusted
import com.dortanor.xtv.ui.pairingExpiryMillis
import com.dortanor.xtv.ui.pairingPollDelayMillis
import com.dortanor.xtv.ui.pairingQrPayload
import com.dortanor.xtv.ui.pairingRemainingSeconds
import com.dortanor.xtv.ui.pairingSecondsLeft
import com.dortanor.xtv.ui.pairingShouldAutoRegenerate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pairing screen's timing rules: expiry, countdown, automatic renewal, poll delay, QR. */
class PairingRulesTest {
    @Test
    fun expiryAndCountdown() {
        // The ISO instant is the reference. The epoch-seconds and epoch-millis forms must parse to
        // the same millis, while text that is no date, or is only blank, gives null.
        val iso = pairingExpiryMillis("2026-12-16T10:00:00Z")!!
        assertEquals(iso, pairingExpiryMillis("1797415200"))       // epoch seconds
        assertEquals(iso, pairingExpiryMillis("1797415200000"))    // epoch millis
        assertNull(pairingExpiryMillis("mañana"))
        assertNull(pairingExpiryMillis(" "))

        // 600,500 ms before expiry gives 600, so the partial second is dropped. Past expiry the
        // result is clamped to zero.
        assertEquals(600L, pairingSecondsLeft(iso, iso - 600_500))
        assertEquals(0L, pairingSecondsLeft(iso, iso + 5_000))      // never negative
        // With 600 s and 10,400 ms gone the result is 590, so only whole elapsed seconds are
        // subtracted. A 5 s code after a minute clamps to 0.
        assertEquals(590L, pairingRemainingSeconds(600, 10_400))
        assertEquals(0L, pairingRemainingSeconds(5, 60_000))

        assertTrue(pairingCountdownTrusted(600))
        assertFalse(pairingCountdownTrusted(0))                     // expired on arrival: TV clock ahead
        assertFalse(pairingCountdownTrusted(7_200))                 // longer than an hour: TV clock behind
        assertFalse(pairingCountdownTrusted(null))
    }

    @Test
    fun renewalPollingAndQr() {
        // Only a positive lifetime together with a second argument of 0 allows renewal. A zero or
        // missing lifetime never does.
        assertTrue(pairingShouldAutoRegenerate(600, 0))
        assertFalse(pairingShouldAutoRegenerate(600, 1))
        assertFalse(pairingShouldAutoRegenerate(0, 0))               // arrived expired: a new code would too
        assertFalse(pairingShouldAutoRegenerate(null, 0))

        // A positive interval is used in seconds and turned into millis; zero falls back to 5 s.
        assertEquals(2_000L, pairingPollDelayMillis(2))
        assertEquals(5_000L, pairingPollDelayMillis(0))

        // A non-blank URL becomes the QR content; a blank one leaves the bare code.
        assertEquals("http://x/pair?code=ABC123", pairingQrPayload("ABC123", "http://x/pair?code=ABC123"))
        assertEquals("ABC123", pairingQrPayload("ABC123", " "))
    }
}
