package com.dortanor.xtv.profiles

import com.dortanor.xtv.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Settings' "Cambiar perfil" → "¿Quién está viendo?": choosing, PIN entry and creating profiles. */
class ProfileSelectionTest : AppHarness() {
    @Before
    fun accountWithParentalPin() {
        backend.account.parentalPin = "1234"
    }

    /** Enters [pin] on the dialog's keypad with the D-pad, from the "1" key where a new dialog puts focus. */
    private fun typePin(pin: String) {
        var row = 0
        var col = 0
        fun vertical(to: Int) { while (row != to) { press(if (to > row) "DPAD_DOWN" else "DPAD_UP"); row += if (to > row) 1 else -1 } }
        fun horizontal(to: Int) { while (col != to) { press(if (to > col) "DPAD_RIGHT" else "DPAD_LEFT"); col += if (to > col) 1 else -1 } }
        pin.forEach { digit ->
            val (r, c) = if (digit == '0') 3 to 1 else (digit - '1').let { it / 3 to it % 3 }
            if (row == 3) { vertical(r); horizontal(c) } else { horizontal(c); vertical(r) }
            press("DPAD_CENTER")
        }
        // The fourth digit moves focus to OK.
        waitAdvancing { focusedLine().contains("OK") }
        press("DPAD_CENTER")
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
    fun choosingAProfileWithoutPinEntersTheShellWithIt() {
        openProfileSelection()
        focusOn("Peques", "DPAD_RIGHT")
        press("DPAD_CENTER")
        waitForText("Inicio")
        assertEquals("p-kids", activeProfile())
    }

    @Test
    fun pinProfileRefusesAWrongPinAndEntersWithTheRightOne() {
        openProfileSelection()
        focusOn("Familia", "DPAD_LEFT")
        press("DPAD_CENTER")
        waitForText("Introduce el PIN de Familia")
        typePin("9999")
        waitForText("PIN incorrecto. Intenta de nuevo.")
        press("BACK")
        press("DPAD_CENTER")
        waitForText("Introduce el PIN de Familia")
        typePin("1234")
        waitForText("Inicio")
        assertEquals("p-owner", activeProfile())
    }

    @Test
    fun newProfileNeedsTheTitularPinAndThenAppearsInTheList() {
        openProfileSelection()
        focusOn("Agregar", "DPAD_RIGHT")
        press("DPAD_CENTER")
        waitForText("Nuevo perfil")
        type("Abuela")
        press("DPAD_DOWN")
        focusOn("Crear perfil", "DPAD_DOWN")
        press("DPAD_CENTER")
        waitForText("Escribe el PIN del Titular")
        typePin("1234")
        waitForText("Abuela")
        assertTrue(backend.requests.any { it == "POST /api/v1/profiles 201" })
    }
}
