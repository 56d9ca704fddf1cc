package com.dortanor.xtv.movies

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.stub.StubBackend
import kotlinx.serialization.json.Json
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
        val seed = Json.parseToJsonElement(StubBackend.defaultSeedText()).jsonObject
        val movies = seed.getValue("movies").jsonObject
        val adult = JsonObject(mapOf("id" to JsonPrimitive("ADULT_RESTRICTED"), "name" to JsonPrimitive("Adultos")))
        val title = JsonObject(mapOf("id" to JsonPrimitive("m900"), "name" to JsonPrimitive("Noche Prohibida"), "categoryId" to JsonPrimitive("ADULT_RESTRICTED")))
        val changed = JsonObject(movies + mapOf(
            "categories" to JsonArray(movies.getValue("categories").jsonArray + adult),
            "titles" to JsonArray(movies.getValue("titles").jsonArray + title),
        ))
        backend.stop()
        backend = StubBackend(JsonObject(seed + ("movies" to changed)))
        System.setProperty("xtv.api.base", backend.start())
    }

    private fun focused() = screen().lines().lastOrNull { it.trimStart().startsWith("▶ ") }.orEmpty()

    /** Presses [key] until the focused node shows [text]. */
    private fun moveTo(text: String, key: String, max: Int = 8) {
        repeat(max) { if (focused().contains(text)) return; press(key) }
        assertTrue("focus never reached $text:\n${screen()}", focused().contains(text))
    }

    private fun served(request: String) = backend.requests.any { it.startsWith(request) && it.endsWith(" 200") }

    @Test
    fun categoriesGridDetailPlayAndAdultPin() {
        launch(); approvePairing(); waitForText("Películas destacadas")
        moveTo("[Inicio]", "DPAD_UP"); moveTo("[Películas]", "DPAD_RIGHT"); press("DPAD_CENTER")
        waitForText("TODOS LOS TÍTULOS")
        assertTrue(served("GET /api/v1/content/movies/categories"))

        // A collection from the stub narrows the grid.
        press("DPAD_DOWN"); moveTo("Estrenos", "DPAD_RIGHT"); press("DPAD_CENTER")
        waitForText("TODOS LOS TÍTULOS · 3")
        assertTrue(served("GET /api/v1/content/movies/collections/estrenos/titles"))
        assertTrue(!screen().contains("Río Rojo"))

        // A movie opens its detail, and its play action asks the stub for playback.
        press("DPAD_DOWN"); press("DPAD_CENTER")
        compose.waitUntil(10_000) { screen().contains("(Detalle de ") }
        compose.waitUntil(10_000) { backend.requests.any { Regex("GET /api/v1/content/movies/m1\\d\\d 200").matches(it) } }
        assertTrue(screen().contains("Un pescador y su hija."))
        press("DPAD_CENTER")
        compose.waitUntil(15_000) { served("POST /api/v1/content/movies/candidate") }
        waitForText("(Reproductor de XTV)")

        // Back in the catalogue, the adult category asks for the PIN before it shows its titles.
        repeat(6) { if (screen().contains("(Reproductor de XTV)") || screen().contains("(Detalle de ")) { press("BACK"); Thread.sleep(300) } }
        waitForText("TODOS LOS TÍTULOS · 3")
        moveTo("[Películas]", "DPAD_UP")
        listOf("DPAD_DOWN","DPAD_LEFT","DPAD_LEFT","DPAD_RIGHT","DPAD_DOWN","DPAD_UP","DPAD_LEFT").forEach { press(it); Thread.sleep(200); compose.waitForIdle(); println("FOCUS $it -> " + focused()) }
        moveTo("Todos", "DPAD_LEFT"); press("DPAD_CENTER")
        waitForText("Adultos")
        moveTo("Adultos", "DPAD_DOWN"); press("DPAD_CENTER")
        waitForText("CONTENIDO RESTRINGIDO")
        listOf("0", "0", "0", "0").forEach(::press)
        moveTo("OK", "DPAD_DOWN"); press("DPAD_CENTER")
        compose.waitUntil(10_000) { served("POST /api/v1/content/adult/unlock") }
        waitForText("Noche Prohibida")
    }
}
