package com.dortanor.xtv.profiles

import com.dortanor.xtv.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Settings' "Cambiar perfil" → "¿Quién está viendo?": choosing a profile, the PIN gate. */
class ProfileSelectionTest : AppHarness() {
    @Before
    fun accountWithParentalPin() {
        backend.account.parentalPin = "1234"
    }

    private fun activeProfile() = backend.devices.values.single().activeProfileId

    /** Signs in, then opens Ajustes → Perfiles → Cambiar perfil with the remote. */
    private fun openProfileSelection() {
        launch()
        approvePairing()
        waitForText("Inicio")
        openTopTab("Ajustes")
        waitForText("A tu manera")
        press("DPAD_DOWN")
        press("DPAD_LEFT")
        focusOn("Perfiles", "DPAD_UP")
        press("DPAD_CENTER")
        press("DPAD_RIGHT")
        focusOn("Cambiar perfil", "DPAD_DOWN")
        press("DPAD_CENTER")
        waitForText("¿Quién está viendo?")
        waitForText("Peques")
    }

    @Test
    fun aPinProfileAsksForItsPinAndOneWithoutPinEntersTheShell() {
        openProfileSelection()
        focusOn("Familia", "DPAD_LEFT")
        assertTrue(focusedLine().contains("Con PIN"))
        press("DPAD_CENTER")
        waitForText("Introduce el PIN de Familia")
        assertTrue(backend.requests.none { it.contains("/activate") })
        press("BACK")
        focusOn("Peques", "DPAD_RIGHT")
        press("DPAD_CENTER")
        waitForText("Inicio")
        assertEquals("p-kids", activeProfile())
    }
}
