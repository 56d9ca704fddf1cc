package com.dortanor.xtv.player

import com.dortanor.xtv.AppHarness
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : AppHarness() {
    private fun see(text: String) = waitAdvancing { screen().contains(text) }

    private fun advance() = repeat(4) { Thread.sleep(50); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); compose.waitForIdle() }

    @Test
    fun playingAMovieAsksForATicketShowsTheFullscreenPlayerWithItsTitleAndBackLeavesIt() {
        val activity = launch()
        approvePairing()
        waitForText("Inicio") // signing in runs on real time; afterwards the main clock is advanced as needed
        repeat(12) {
            val now = screen()
            if ("▶ [Películas]" in now) return@repeat
            press(if ("▶ [Inicio]" in now || "▶ [En Vivo]" in now) "DPAD_RIGHT" else "DPAD_UP")
            Thread.sleep(200)
        }
        press("DPAD_CENTER")
        see("Río Rojo")
        // Down from the tabs to the filters, then into the grid; OK opens the title's detail, then play.
        press("DPAD_DOWN"); press("DPAD_DOWN")
        press("DPAD_CENTER")
        see("Reproducir")
        val title = screen().lines().first { "(Detalle de " in it }.substringAfter("(Detalle de ")
        repeat(4) { if (!screen().contains("▶ Reproducir")) press("DPAD_DOWN") }
        press("DPAD_CENTER")

        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        waitAdvancing { coordinator.playbackState.value.let { it.mode == PlaybackMode.FULLSCREEN && it.contentId != null } }
        val movie = coordinator.playbackState.value
        assertTrue(movie.title!!, title.startsWith(movie.title!!))
        assertTrue(backend.requests.toString(), backend.requests.any { it.startsWith("POST /api/v1/content/movies/candidate 200") })
        waitAdvancing { backend.requests.any { it.startsWith("GET /provider/movie/xtvdemo/s3cret/${movie.contentId}") } }
        assertTrue(screen().contains("(Reproductor de XTV)") && screen().contains(movie.title!!))
        // BACK first hides the overlay's controls, then leaves fullscreen.
        repeat(3) { if (coordinator.playbackState.value.mode == PlaybackMode.FULLSCREEN) { press("BACK"); advance() } }
        assertNotEquals(PlaybackMode.FULLSCREEN, coordinator.playbackState.value.mode)
    }
}
