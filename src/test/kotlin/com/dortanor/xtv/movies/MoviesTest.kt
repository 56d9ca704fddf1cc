package com.dortanor.xtv.movies

import com.dortanor.xtv.AppHarness
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Películas from the app's start: categories, a narrowed grid, a detail, play and the adult PIN. */
class MoviesTest : AppHarness() {
    /** The default seed plus an adult movie category (ADULT_RESTRICTED) holding one title. */
    @Before
    fun adultSeed() {
        changeSeed { seed ->
            val movies = seed.getValue("movies").jsonObject
            val adult = JsonObject(mapOf("id" to JsonPrimitive("ADULT_RESTRICTED"), "name" to JsonPrimitive("Adultos")))
            val title = JsonObject(mapOf("id" to JsonPrimitive("m900"), "name" to JsonPrimitive("Noche Prohibida"), "categoryId" to JsonPrimitive("ADULT_RESTRICTED")))
            val changed = JsonObject(movies + mapOf(
                "categories" to JsonArray(movies.getValue("categories").jsonArray + adult),
                "titles" to JsonArray(movies.getValue("titles").jsonArray + title),
            ))
            JsonObject(seed + ("movies" to changed))
        }
    }

    private fun focused() = screen().lines().lastOrNull { it.trimStart().startsWith("▶ ") }.orEmpty()

    /** Presses [key] until the focused node shows [text]. */
    private fun moveTo(text: String, key: String, max: Int = 8) {
        repeat(max) { if (focused().contains(text)) { Thread.sleep(300); compose.waitForIdle(); return }; press(key) }
        assertTrue("focus never reached $text:\n${screen()}", focused().contains(text))
    }

    private fun served(request: String) = backend.requests.any { it.startsWith(request) && it.endsWith(" 200") }

    @Test
    fun categoriesAdultPinDetailAndPlay() {
        launch(); approvePairing(); waitForText("Películas destacadas")
        moveTo("[Inicio]", "DPAD_UP"); moveTo("[Películas]", "DPAD_RIGHT"); press("DPAD_CENTER")
        waitForText("TODOS LOS TÍTULOS · 11")
        assertTrue(screen().contains("Estrenos") && screen().contains("Para ver en familia"))

        // "Todos" opens the stub's categories; the adult one asks for the PIN before its titles show.
        press("DPAD_DOWN"); moveTo("Todos", "DPAD_LEFT"); press("DPAD_CENTER")
        listOf("Acción", "Comedia").forEach { waitForText(it) }
        moveTo("Adultos", "DPAD_DOWN", 10); press("DPAD_CENTER")
        waitForText("CONTENIDO RESTRINGIDO")
        listOf("0", "0", "0", "0").forEach(::press)
        moveTo("OK", "DPAD_DOWN"); press("DPAD_CENTER")
        compose.waitUntil(10_000) { served("POST /api/v1/content/adult/unlock") }
        waitForText("TODOS LOS TÍTULOS · 1")
        assertTrue(screen().contains("Noche Prohibida") && !screen().contains("Río Rojo"))

        // The movie opens its detail from the stub, and its play action asks the stub for playback.
        repeat(6) { if (!focused().contains("NP") && !focused().contains("[]")) press("DPAD_RIGHT") }
        press("DPAD_CENTER")
        compose.waitUntil(10_000) { screen().contains("(Detalle de Noche Prohibida)") && served("GET /api/v1/content/movies/m900") }
        moveTo("Reproducir", "DPAD_LEFT"); press("DPAD_CENTER")
        compose.waitUntil(15_000) { served("POST /api/v1/content/movies/candidate") }
        waitForText("(Reproductor de XTV)")
    }
}
