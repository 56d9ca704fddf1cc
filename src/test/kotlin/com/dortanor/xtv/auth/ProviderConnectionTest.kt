package com.dortanor.xtv.auth

import com.dortanor.xtv.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** The provider connection center shown after sign-in until the provider account checks out. */
class ProviderConnectionTest : AppHarness() {
    private fun lastReport() = backend.providerAccessReports.lastOrNull()?.get("status")?.jsonPrimitive?.content

    @Test
    fun expiredAccountIsReportedAndTheCenterStays() {
        backend.setProviderAccountState("expired")
        launch()
        approvePairing()
        waitForText("El proveedor informa que la cuenta está vencida.")
        compose.waitUntil(10_000) { lastReport() != null }
        assertEquals("EXPIRED", lastReport())
        assertFalse(screen().contains("Inicio"))
    }

    @Test
    fun signOutFromAnInvalidAccountReturnsToPairing() {
        backend.setProviderAccountState("invalid")
        launch()
        approvePairing()
        waitForText("El proveedor rechazó el acceso.")
        compose.waitUntil(10_000) { lastReport() != null }
        assertEquals("INVALID", lastReport())

        // No element of the center takes focus under Robolectric (see the report), so the button is clicked.
        compose.onNodeWithText("Cerrar sesión").performClick()
        waitForText("Escanéalo con tu móvil")
        compose.waitUntil(15_000) { backend.pendingPairingCodes.isNotEmpty() }
    }
}
