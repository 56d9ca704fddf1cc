/*
 * Drives the whole app through pairing and session renewal against the stub backend. Results are
 * checked by counting the backend's logged requests and by which activity starts next.
 */
package com.dortanor.xtv.auth

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.domain.formatDeviceCode
import com.dortanor.xtv.ui.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Sign-in by pairing code from the app's start, session renewal and its end. */
class SignInTest : AppHarness() {
    /**
     * The pattern must match a whole logged line, including its method, path and status.
     */
    private fun count(request: Regex) = backend.requests.count { request.matches(it) }

    @Test
    fun pairsWithTheCodeAndSkipsPairingOnTheNextStart() {
        launch()
        waitForText("Escanéalo con tu móvil")
        val code = backend.pendingPairingCodes.single()
        assertTrue(screen().contains(formatDeviceCode(code)))
        approvePairing()
        waitForText("Inicio")
        // Exactly one exchange shows that the approved code was traded for a session only once.
        assertEquals(1, count(Regex("POST /api/v1/device/pairing/[^/]+/exchange 200")))

        relaunch()
        waitForText("Inicio")
        // There is still only one pairing request after the relaunch, because the stored session
        // skipped pairing.
        assertEquals(1, count(Regex("POST /api/v1/device/pairing/request 200")))
    }

    @Test
    fun expiredTokensAreRenewedAndARefusedRenewalReturnsToPairing() {
        launch()
        approvePairing()
        waitForText("Inicio")

        backend.expireAccessTokens()
        val main = relaunch() // its first requests get 401, then the session is renewed
        compose.waitUntil(30_000) { count(Regex("POST /api/v1/device/session/refresh 200")) == 1 }
        assertTrue(backend.requests.any { it.endsWith(" 401") })
        waitForText("Inicio")
        // The activity stayed open, so the renewal, not a new sign-in, is what brought it to
        // Inicio.
        assertTrue(!main.isFinishing)

        backend.refuseRefresh()
        backend.expireAccessTokens()
        val again = relaunch() // its first requests get 401 and the renewal is refused
        compose.waitUntil(30_000) { again.isFinishing }
        // A refused renewal finishes the main activity and starts AuthActivity. Robolectric does
        // not start it, so its intent is reused below to build that activity by hand.
        val next = shadowOf(again).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component?.className)

        val auth = Robolectric.buildActivity(AuthActivity::class.java, next).setup()
        try {
            waitForText("Escanéalo con tu móvil")
            assertTrue(count(Regex("POST /api/v1/device/pairing/request 200")) >= 2) // a new code after the session ended
        } finally {
            // Tears the built activity down even if a wait fails.
            auth.pause().stop().destroy()
        }
    }
}
