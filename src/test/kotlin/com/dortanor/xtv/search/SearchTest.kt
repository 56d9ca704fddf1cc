/*
 * Walks the search tab with the remote against the test backend: a typed word queries the server,
 * a single letter does not, an empty result shows its message, a result opens its detail, and
 * submitted queries survive a relaunch as recent searches.
 */
package com.dortanor.xtv.search

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.focused
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTest : AppHarness() {
    /**
     * Types into the focused field and waits, advancing the clock, up to 10 s for the expected
     * text.
     */
    private fun search(word: String, expect: String) {
        type(word)
        waitAdvancing(10_000) { screen().contains(expect) }
    }

    @Test
    fun aWordListsMatchesAndOpensOneAndIsKeptAmongRecentSearchesAfterARestart() {
        signInToHome()
        openTab("Buscar")
        waitForText("Escribe al menos dos letras para buscar películas, series o canales.")
        // DPAD_DOWN from the tab bar moves focus to the query field.
        press("DPAD_DOWN"); settle()
        assertTrue(focused(), focused().startsWith("▶ Nombre de una película"))

        search("noticias", "XTV Noticias 24")
        assertTrue(screen().contains("Canales · 2"))
        assertTrue(backend.requests.any { it.startsWith("GET /api/v1/content/search 200") })
        // Submitted with the IME action; both queries found after the relaunch were submitted this
        // way.
        compose.onNodeWithText("noticias").performImeAction(); settle()

        press("BACK"); settle()
        waitForText("Búsquedas recientes")
        assertTrue(screen().contains("noticias"))

        val before = backend.requests.count { "content/search" in it }
        // A single letter sends no search request and brings back the two-letter hint.
        type("x"); settle(1_000)
        assertEquals(before, backend.requests.count { "content/search" in it })
        assertTrue(screen().contains("Escribe al menos dos letras"))

        search("zzzq", "No encontramos ese título")

        // A result opens its detail, and the searched words outlive a restart of the app.
        compose.onNodeWithText("xzzzq").performTextReplacement("rojo")
        waitAdvancing(10_000) { screen().contains("Río Rojo") }
        compose.onNodeWithText("rojo").performImeAction(); settle()
        // The focused result shows the title's initials.
        waitAdvancing { focused().startsWith("▶ RR") }
        press("DPAD_CENTER")
        waitAdvancing { "(Detalle de Río Rojo)" in screen() && backend.requests.any { it == "GET /api/v1/content/movies/m101 200" } }

        // Recent searches must come back after the relaunch, so they are stored, not just held in
        // memory.
        relaunch()
        waitForText("Películas destacadas")
        openTab("Buscar")
        waitForText("Búsquedas recientes")
        assertTrue(screen().contains("rojo") && screen().contains("noticias"))
    }
}
