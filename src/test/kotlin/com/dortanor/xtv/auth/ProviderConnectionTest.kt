package com.dortanor.xtv.auth

import com.dortanor.xtv.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The provider connection center shown after sign-in until the provider account checks out. */
class ProviderConnectionTest : AppHarness() {
    private fun lastReport() = backend.providerAccessReports.lastOrNull()?.get("status")?.jsonPrimitive?.content

    /**
     * Waits until the center's check has ended and its retry button holds the focus. The center
     * asks for that focus after a delay on the composition's clock, which only moves with frames:
     * on this still screen the test moves it.
     */
    private fun waitForRetryFocus() = waitAdvancing(20_000) {
        compose.mainClock.advanceTimeBy(200)
        focusedLine().contains("Volver a comprobar")
    }

    @Test
    fun expiredAccountIsReportedAndTheCenterStaysUntilARetryFindsItValid() {
        backend.setProviderAccountState("expired")
        launch()
        approvePairing()
        waitForText("El proveedor informa que la cuenta está vencida.")
        compose.waitUntil(10_000) { lastReport() != null }
        assertEquals("EXPIRED", lastReport())
        assertFalse(screen().contains("Inicio"))

        // Renewed on the provider's side: OK on the focused retry button checks again and goes on.
        backend.setProviderAccountState("valid")
        waitForRetryFocus()
        press("DPAD_CENTER")
        waitForText("Inicio", 20_000)
        assertEquals("VALID", lastReport())
    }

    @Test
    fun signOutFromAnInvalidAccountReturnsToPairing() {
        backend.setProviderAccountState("invalid")
        launch()
        approvePairing()
        waitForText("El proveedor rechazó el acceso.")
        compose.waitUntil(10_000) { lastReport() != null }
        assertEquals("INVALID", lastReport())

        waitForRetryFocus()
        focusOn("Cerrar sesión", "DPAD_RIGHT", 3)
        press("DPAD_CENTER")
        waitForText("Escanéalo con tu móvil")
        compose.waitUntil(15_000) { backend.pendingPairingCodes.isNotEmpty() }
    }
}
