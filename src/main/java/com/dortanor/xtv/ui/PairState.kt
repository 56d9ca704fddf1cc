/*
 * What the device-code pairing screen shows: a pending request, a code with its countdown start,
 * or an error message.
 */
package com.dortanor.xtv.ui

import android.os.SystemClock
import com.dortanor.xtv.data.repository.PairingTicket

sealed interface PairState {
    data object Loading : PairState

    /**
     * initialSeconds is the time left when the ticket arrived (null when the server gave no
     * usable expiry); receivedAtElapsed is the monotonic clock at that moment.
     */
    data class Showing(
        val ticket: PairingTicket,
        val initialSeconds: Long?,
        val receivedAtElapsed: Long = SystemClock.elapsedRealtime(),
    ) : PairState

    data class Error(val message: String) : PairState
}
