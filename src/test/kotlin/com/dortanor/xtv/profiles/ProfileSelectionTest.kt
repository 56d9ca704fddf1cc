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

    private fun focused() = screen().lines().firstOrNull { it.trimStart().startsWith("▶") }.orEmpty()

    /** Presses [key] until the focused element shows [text]. */
    private fun moveTo(text: String, key: String) {
        repeat(12) { if (focused().contains(text)) return; press(key) }
        check(focused().contains(text)) { "no focus on $text:\n${screen()}" }
    }

    private fun typePin(pin: String) = pin.forEach { press(it.toString()) }

    private fun activeProfile() = backend.devices.values.single().activeProfileId

    /** Signs in, then opens Ajustes → Perfiles → Cambiar perfil with the remote. */
    private fun openProfileSelection() {
        launch()
        approvePairing()
        waitForText("Inicio")
        press("DPAD_UP"); press("DPAD_UP")
        moveTo("Ajustes", "DPAD_RIGHT")
        press("DPAD_CENTER")
        waitForText("A tu manera")
        press("DPAD_DOWN")
        press("DPAD_LEFT")
        moveTo("Perfiles", "DPAD_UP")
        press("DPAD_CENTER")
        press("DPAD_RIGHT")
        moveTo("Cambiar perfil", "DPAD_DOWN")
        press("DPAD_CENTER")
        waitForText("¿Quién está viendo?")
        waitForText("Peques")
    }

    @Test
    fun debugPin() {
        openProfileSelection()
        press("DPAD_CENTER")
        waitForText("Introduce el PIN de Familia")
        println("DEBUG1\n" + screen())
        Thread.sleep(500)
        println("DEBUG2 idle?")
        compose.waitForIdle()
        println("DEBUG3 idle")
        press("DPAD_RIGHT")
        println("DEBUG4\n" + screen())
        press("9")
        println("DEBUG5\n" + screen())
    }

    @Test
    fun pinProfileRefusesAWrongPinAndEntersWithTheRightOne() {
        openProfileSelection()
        moveTo("Familia", "DPAD_LEFT")
        press("DPAD_CENTER")
        waitForText("Introduce el PIN de Familia")
        typePin("9999")
        press("DPAD_CENTER") // OK
        waitForText("PIN incorrecto. Intenta de nuevo.")
        repeat(4) { press("DEL") }
        typePin("1234")
        press("DPAD_CENTER")
        waitForText("Inicio")
        assertEquals("p-owner", activeProfile())
    }

    @Test
    fun newProfileNeedsTheTitularPinAndThenAppearsInTheList() {
        openProfileSelection()
        moveTo("Agregar", "DPAD_RIGHT")
        press("DPAD_CENTER")
        waitForText("Nuevo perfil")
        println("DEBUG\n" + screen())
        type("Abuela")
        press("DPAD_DOWN")
        moveTo("Crear perfil", "DPAD_DOWN")
        press("DPAD_CENTER")
        waitForText("Escribe el PIN del Titular")
        typePin("1234")
        press("DPAD_CENTER")
        waitForText("Abuela")
        assertTrue(backend.requests.any { it == "POST /api/v1/profiles 201" })

        moveTo("Peques", "DPAD_LEFT") // no PIN: enters at once
        press("DPAD_CENTER")
        waitForText("Inicio")
        assertEquals("p-kids", activeProfile())
    }
}
