package com.dortanor.xtv.profiles

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.signInToHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Opens Ajustes → Perfiles → Cambiar perfil with the remote, up to "¿Quién está viendo?" with its profiles. */
fun AppHarness.openProfileChooser() {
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

/** Settings' "Cambiar perfil" → "¿Quién está viendo?": choosing a profile, the PIN gate, a new profile. */
class ProfileSelectionTest : AppHarness() {
    @Before
    fun accountWithParentalPin() {
        backend.account.parentalPin = "1234"
    }

    private fun activeProfile() = backend.devices.values.single().activeProfileId

    /** Signs in, then opens the profile chooser. */
    private fun openProfileSelection() {
        signInToHome()
        openProfileChooser()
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
        waitForText("Inicio", 30_000)
        assertEquals("p-kids", activeProfile())
    }

    @Test
    fun aWrongPinIsRefusedTheRightOneEntersAndANewProfileIsCreatedWithTheTitularsPin() {
        openProfileSelection()
        focusOn("Agregar perfil", "DPAD_RIGHT")
        press("DPAD_CENTER")
        waitForText("Nuevo perfil")
        type("Abuela")
        // TAB, as a keyboard does: Compose's text field passes DPAD keys on only when they come
        // from a D-pad device, which Robolectric's key events lack; and on Robolectric's small
        // default screen DPAD_DOWN from the role buttons finds no button below.
        focusOn("Crear perfil", "TAB")
        press("DPAD_CENTER")
        waitForText("Escribe el PIN del Titular")
        "1234".forEach { press(it.toString()) }
        press("DPAD_CENTER")
        // The form closes once the profile is created and the list reloaded with it.
        waitAdvancing { "Introduce el PIN" !in screen() }
        focusOn("Abuela", "DPAD_RIGHT")
        assertTrue(backend.requests.toString(), backend.requests.any { it.startsWith("POST /api/v1/profiles 201") })

        focusOn("Familia", "DPAD_LEFT")
        press("DPAD_CENTER")
        waitForText("Introduce el PIN de Familia")
        "9999".forEach { press(it.toString()) }
        press("DPAD_CENTER")
        waitForText("PIN incorrecto. Intenta de nuevo.")
        repeat(4) { press("DEL") }
        "1234".forEach { press(it.toString()) }
        press("DPAD_CENTER")
        waitForText("Inicio", 30_000)
        assertEquals("p-owner", activeProfile())
    }
}
