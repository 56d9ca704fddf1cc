package com.dortanor.xtv.auth

import com.dortanor.xtv.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The provider connection center shown after sign-in until the provider account checks out. */
class ProviderConnectionTest : AppHarness() {
    private fun lastReport() = backend.providerAccessReports.lastOrNull()?.get("status")?.jsonPrimitive?.content

    @Test
    fun expiredAccountStaysOnTheCenterUntilARetryFindsItValid() {
        backend.setProviderAccountState("expired")
        launch()
        approvePairing()
        waitForText("El proveedor informa que la cuenta está vencida.")
        assertEquals("EXPIRED", lastReport())
        assertFalse(screen().contains("Inicio"))

        backend.setProviderAccountState("valid")
        press("DPAD_CENTER") // "Volver a comprobar"
        waitForText("Inicio")
        assertEquals("VALID", lastReport())
    }

    @Test
    fun signOutFromAnInvalidAccountReturnsToPairing() {
        backend.setProviderAccountState("invalid")
        launch()
        approvePairing()
        waitForText("El proveedor rechazó el acceso.")
        assertEquals("INVALID", lastReport())

        press("DPAD_RIGHT")
        press("DPAD_CENTER") // "Cerrar sesión"
        waitForText("Escanéalo con tu móvil")
        compose.waitUntil(15_000) { backend.pendingPairingCodes.isNotEmpty() }
    }
}
