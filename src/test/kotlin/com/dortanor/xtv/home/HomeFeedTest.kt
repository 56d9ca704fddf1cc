package com.dortanor.xtv.home

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.focused
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeFeedTest : AppHarness() {
    @Test
    fun railTitleOpensItsDetailAndTheFavouriteToggleMarksIt() {
        signInToHome()
        listOf("El Silencio del Mar", "Cartas a Lucía", "Río Rojo", "Películas destacadas").forEach { assertTrue(it, screen().contains(it)) }
        // A focused poster card shows its title's initials (ES, CA, RR, ED …).
        val card = Regex("▶ [A-ZÁÉÍÓÚÑ]{2}")
        waitAdvancing(10_000) {
            if (!focused().matches(card)) { press("DPAD_DOWN"); settle() }
            focused().matches(card)
        }
        press("DPAD_CENTER"); settle()
        runCatching { waitForText("Guardar en Mi lista", 8_000) }.onFailure { println(screen()) }.getOrThrow()

        compose.onNodeWithText("Guardar en Mi lista").performClick(); settle()
        waitForText("Guardado en Mi lista")
        compose.waitUntil(5_000) { backend.requests.any { it.startsWith("PUT /api/v1/profiles/active/watchlist 2") } }
        waitForText("Quitar de Mi lista")
    }

    @Test
    fun theHeroEventOpensLiveOnThatEvent() {
        val activity = signInToHome()
        compose.waitUntil(40_000) {
            if (!focused().contains("Ver evento")) { press("DPAD_LEFT"); settle(300) }
            focused().contains("Ver evento") && screen().contains("América vs Chivas")
        }
        press("DPAD_CENTER"); settle()
        compose.waitUntil(10_000) { backend.requests.any { it.startsWith("GET /api/v1/content/live/events/ev-clasico") } }
        waitForText("ENCUENTROS")
        assertTrue(focused(), focused().contains("América vs Chivas"))
        // Leaving the app for good releases the player and its media session (the next test's
        // activity opens a new one).
        activity.finish()
    }
}
