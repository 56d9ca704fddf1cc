package com.dortanor.xtv.settings

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.focused
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import com.dortanor.xtv.ui.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppHarness() {
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); settle() }

    @Test
    fun rowsSaveAppearanceRefreshTheCatalogOpenSystemScreensAndRepair() {
        val activity = signInToHome()
        openTab("Ajustes")
        waitForText("A tu manera")
        press("DPAD_DOWN"); settle()
        assertTrue(focused(), focused().isNotEmpty() && !focused().startsWith("▶ ["))

        waitForText("Dorado")
        click("Color principal")
        waitForText("Azul")
        val prefs = activity.getSharedPreferences("xtv_experience", Context.MODE_PRIVATE)
        assertEquals("BLUE", prefs.getString("palette", null))

        click("Imagen y sonido")
        click("Sonido")
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        click("Conexión y guía")
        click("Comprobar acceso")
        compose.waitUntil(10_000) { backend.requests.any { it.startsWith("POST /api/v1/content/refresh 200") } }
        waitForText("Último mensaje")

        click("Acerca de esta TV")
        click("Vincular esta TV de nuevo")
        click("Vincular ahora")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("force_pairing", false))
    }
}
