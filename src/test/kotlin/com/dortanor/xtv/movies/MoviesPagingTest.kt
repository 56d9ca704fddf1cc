/*
 * Checks end to end that the Películas grid loads beyond its first page. The seed grows to 50
 * movies, the test signs in and opens the grid, then presses DPAD_DOWN until the last added title
 * appears. The stub backend's request log must show more movie page requests than were served
 * before scrolling began.
 */
package com.dortanor.xtv.movies

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.signInToHome
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Películas grid pages through the catalog: moving down past the first page of 36 loads the rest by cursor. */
class MoviesPagingTest : AppHarness() {
    @Test
    fun scrollingTheGridLoadsTheNextPage() {
        // The seed's 10 movies plus 40 more.
        changeSeed { seed ->
            val movies = seed.getValue("movies").jsonObject
            // Adds 40 titles with ids m501 to m540 and names Clásico 01 to 40, all in drama;
            // together with the seed's 10 they make the 50 in the header.
            val extra = (1..40).map { n ->
                JsonObject(mapOf("id" to JsonPrimitive("m5%02d".format(n)), "name" to JsonPrimitive("Clásico %02d".format(n)), "categoryId" to JsonPrimitive("drama")))
            }
            // Replaces only the movies titles array and keeps every other seed key.
            JsonObject(seed + ("movies" to JsonObject(movies + ("titles" to JsonArray(movies.getValue("titles").jsonArray + extra)))))
        }

        signInToHome()
        openTab("Películas")
        // Waits until the categories are served and the loading text is gone, so the baseline
        // count below is stable.
        waitAdvancing(30_000) { backend.requests.any { it == "GET /api/v1/content/movies/categories 200" } && "Cargando películas" !in screen() }
        assertFalse(screen().contains("Clásico 40") || screen().contains("TODOS LOS TÍTULOS"))
        // Baseline number of page requests, so any growth afterwards comes from scrolling.
        val firstPages = backend.requests.count { it == "GET /api/v1/content/movies 200" }

        press("DPAD_DOWN"); press("DPAD_DOWN")
        // Each poll that doesn't yet find the last title presses down once more; let { false }
        // keeps the condition false after that press.
        waitAdvancing(60_000) { "Clásico 40" in screen() || press("DPAD_DOWN").let { false } }
        waitForText("TODOS LOS TÍTULOS · 50")
        assertTrue(backend.requests.count { it == "GET /api/v1/content/movies 200" } > firstPages)
    }
}
