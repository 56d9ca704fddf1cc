package com.dortanor.xtv.series

import com.dortanor.xtv.AppHarness
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Series from the app's start: a series opens its detail, another season shows its episodes, an episode plays. */
class SeriesTest : AppHarness() {
    private fun focused() = screen().lines().lastOrNull { it.trimStart().startsWith("▶ ") }.orEmpty()

    private fun moveTo(text: String, key: String, max: Int = 8) {
        repeat(max) { if (focused().contains(text)) { Thread.sleep(300); compose.waitForIdle(); return }; press(key) }
        assertTrue("focus never reached $text:\n${screen()}", focused().contains(text))
    }

    private fun served(request: String) = backend.requests.any { it.startsWith(request) && it.endsWith(" 200") }

    // Season 1 and season 2 episode titles of the seed's series.
    private val seasons = mapOf(
        "Casa de Sombras" to ("El regreso" to "Herencia"),
        "Oficina Central" to ("Lunes" to "Nuevo jefe"),
        "Pequeños Exploradores" to ("La cueva" to "La montaña"),
        "Ciudad Frontera" to ("Llegada" to "Cruce"),
    )

    @Test
    fun seasonsEpisodesAndPlay() {
        launch(); approvePairing(); waitForText("Películas destacadas")
        moveTo("[Inicio]", "DPAD_UP"); moveTo("[Series]", "DPAD_RIGHT"); press("DPAD_CENTER")
        waitForText("Casa de Sombras")
        assertTrue(served("GET /api/v1/content/series/categories"))

        press("DPAD_DOWN"); press("DPAD_DOWN"); press("DPAD_CENTER")
        compose.waitUntil(10_000) { screen().contains("(Detalle de ") }
        val name = seasons.keys.first { screen().contains("(Detalle de $it)") }
        val (first, second) = seasons.getValue(name)
        waitForText(first)
        assertFalse(screen().contains(second))
        assertTrue(served("GET /api/v1/content/series/s20"))

        moveTo("Temporada", "DPAD_DOWN"); moveTo("Temporada 2", "DPAD_RIGHT"); press("DPAD_CENTER")
        waitForText(second)
        assertFalse(screen().contains(first))

        moveTo(second, "DPAD_DOWN"); press("DPAD_CENTER")
        compose.waitUntil(15_000) { served("POST /api/v1/content/series/candidate") }
        waitForText("(Reproductor de XTV)")
    }
}
