/*
 * Drives the app with the D-pad from sign-in to series playback: it opens the Series tab, enters a
 * series detail, switches to season 2, plays an episode and moves on to the next one with the
 * remote's next key. Each step is checked both by on-screen text and by the request lines the stub
 * backend records. The seasons table gives, for whichever series the focus lands on, the titles
 * expected in season 1 and season 2, so the test does not depend on which series the presses
 * reach.
 */
package com.dortanor.xtv.series

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Series from the app's start: a series opens its detail, another season shows its episodes, an episode plays, then the next. */
class SeriesTest : AppHarness() {
    /**
     * Waits up to 30_000 ms (waitAdvancing's timeoutMillis) for the text to appear anywhere in
     * screen(), not only on the focused line.
     */
    private fun see(text: String) = waitAdvancing(30_000) { screen().contains(text) }

    /**
     * Passes the key and a cap of 8 presses to focusOn, then settles so the next press acts on the
     * new focus.
     */
    private fun moveTo(text: String, key: String, max: Int = 8) { focusOn(text, key, max); settle() }

    /**
     * Needs both the request prefix and a trailing " 200", so a request answered with any other
     * status does not count.
     */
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
        val activity = signInToHome()
        openTab("Series")
        see("Casa de Sombras")
        assertTrue(served("GET /api/v1/content/series/categories"))

        // Two downs from the tab bar reach a poster of the series grid; which series this is is
        // not fixed here, so it is looked up below.
        press("DPAD_DOWN"); press("DPAD_DOWN"); press("DPAD_CENTER")
        see("(Detalle de ")
        // first throws NoSuchElementException, failing the test here, when the detail heading
        // names no series in the table.
        val name = seasons.keys.first { screen().contains("(Detalle de $it)") }
        val (first, second) = seasons.getValue(name)
        see(first)
        // The detail opens on season 1, so season 2's title must not be on screen yet.
        assertFalse(screen().contains(second))
        assertTrue(served("GET /api/v1/content/series/s20"))

        // Down moves to the season selector and right moves to its second entry; the settle inside
        // moveTo lets the list recompose before OK selects it.
        moveTo("Temporada", "DPAD_DOWN"); moveTo("Temporada 2", "DPAD_RIGHT"); press("DPAD_CENTER")
        see(second)
        // Choosing season 2 replaces the episode list rather than adding to it.
        assertFalse(screen().contains(first))

        moveTo(second, "DPAD_DOWN"); press("DPAD_CENTER")
        // The candidate POST must be answered 200 before the player screen is looked for.
        waitAdvancing(30_000) { served("POST /api/v1/content/series/candidate") }
        see("(Reproductor de XTV)")

        // The remote's next key (CHANNEL_UP) in the player moves on to the season's next episode.
        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        // Reads the coordinator's state on every call, giving "" while there is no content id, so
        // the waits below see each update.
        val playing = { coordinator.playbackState.value.contentId.orEmpty() }
        // Pressing next before a next episode is reported could find nothing to move to, so the
        // test waits for both conditions.
        waitAdvancing(30_000) { playing().endsWith("-s2e1") && coordinator.playbackState.value.hasNextEpisode }
        press("CHANNEL_UP")
        waitAdvancing(30_000) { playing().endsWith("-s2e2") }
        // The player fetched the episode's media: a GET outside /api/ whose line contains the
        // playing content id.
        waitAdvancing(30_000) { backend.requests.any { it.startsWith("GET /") && "/api/" !in it && playing() in it } }
    }
}
