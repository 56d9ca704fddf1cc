/*
 * Exercises Ajustes end to end with D-pad moves and clicks. One test checks that the dark mode
 * choice survives a relaunch. Another checks that the catalogue check shows the backend's answer
 * before and after the provider account is made invalid. A third walks through rows that store the
 * accent palette in shared preferences, start the system sound screen, call the refresh endpoint
 * and restart pairing. Each test signs in first and then uses the shell helpers to move focus and
 * press rows.
 */
package com.dortanor.xtv.settings

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.clickRow
import com.dortanor.xtv.shell.focused
import com.dortanor.xtv.shell.openSettings
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import com.dortanor.xtv.ui.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppHarness() {
    /**
     * onNodeWithText expects exactly one node with that text, so the click fails if the text is
     * missing or appears more than once; settle follows the click.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); settle() }

    @Test
    fun theDarkModeChoiceSurvivesARestart() {
        signInToHome()
        openSettings()
        clickRow("Color, formato de reloj y texto", "Modo oscuro")
        // The focused row shows its label and its new value on one line, so both must be there.
        waitAdvancing { focused().contains("Modo oscuro") && focused().contains("Apagado") }

        // A new start reads it back into the theme, whose experience the row shows.
        relaunch()
        waitForText("Películas destacadas")
        compose.waitUntil(15_000) { focusedLine().isNotEmpty() }
        openSettings()
        waitForText("Color, formato de reloj y texto")
        // Right moves from the section menu into the first section's list, whose heading was just
        // waited for; from there Modo oscuro is reached with at most 14 downs.
        press("DPAD_RIGHT"); settle()
        focusOn("Modo oscuro", "DPAD_DOWN", 14)
        // The focused line is the failure message.
        assertTrue(focused(), focused().contains("Apagado"))
    }

    @Test
    fun theCatalogueCheckShowsTheBackendsAnswerAndAProviderRejection() {
        signInToHome()
        openSettings()
        click("Conexión y guía")
        clickRow("Estado del acceso, comprobación y reconexión", "Comprobar catálogo")
        waitForText("Tus canales, películas y series están actualizados.")

        // From now on the stub reports the provider account as invalid, and the same check must
        // show the rejection text.
        backend.setProviderAccountState("invalid")
        // Focus is brought back onto the check row with up presses before it is pressed again.
        focusOn("Comprobar catálogo", "DPAD_UP")
        press("DPAD_CENTER")
        waitForText("No pudimos acceder a tu contenido. Contacta a soporte.")
        // Both checks are GETs answered 200, so the rejection arrives inside a successful
        // response, not as an HTTP error.
        assertEquals(2, backend.requests.count { it == "GET /api/v1/content/refresh 200" })
    }

    @Test
    fun rowsSaveAppearanceRefreshTheCatalogOpenSystemScreensAndRepair() {
        val activity = signInToHome()
        openTab("Ajustes")
        waitForText("A tu manera")
        press("DPAD_DOWN"); settle()
        // Down from the Ajustes tab lands in the screen's content, not on another tab; tab lines
        // start with "▶ [".
        assertTrue(focused(), focused().isNotEmpty() && !focused().startsWith("▶ ["))

        // Dorado is the palette shown before the click; after the click the row shows Azul and
        // "BLUE" is stored under "palette".
        waitForText("Dorado")
        click("Color principal")
        waitForText("Azul")
        val prefs = activity.getSharedPreferences("xtv_experience", Context.MODE_PRIVATE)
        assertEquals("BLUE", prefs.getString("palette", null))

        click("Imagen y sonido")
        click("Sonido")
        // nextStartedActivity is the intent Robolectric recorded: the row starts the system sound
        // settings rather than a screen of the app.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        click("Conexión y guía")
        clickRow("Estado del acceso, comprobación y reconexión", "Comprobar acceso")
        // Comprobar acceso sends a POST to the refresh endpoint, unlike the GET made by Comprobar
        // catálogo.
        compose.waitUntil(10_000) { backend.requests.any { it.startsWith("POST /api/v1/content/refresh 200") } }
        waitForText("Último mensaje")

        click("Acerca de esta TV")
        clickRow("Versión e información de soporte", "Vincular esta TV de nuevo")
        click("Vincular ahora")
        // Vincular ahora starts AuthActivity with force_pairing set; getBooleanExtra returns the
        // default false if the extra is absent.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("force_pairing", false))
    }
}
