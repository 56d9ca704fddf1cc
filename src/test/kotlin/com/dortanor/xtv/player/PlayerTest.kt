package com.dortanor.xtv.player

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.posterFocused
import com.dortanor.xtv.shell.signInToHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : AppHarness() {
    private fun advance() = repeat(4) { Thread.sleep(50); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); compose.waitForIdle() }

    @Test
    fun playingAMovieAsksForATicketShowsTheFullscreenPlayerWithItsTitleAndBackLeavesIt() {
        val activity = launch()
        approvePairing()
        waitForText("Inicio") // signing in runs on real time; afterwards the main clock is advanced as needed
        val title = playAMovie()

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

    @Test
    fun aRefusedStreamFallsBackToTheTicketThenShowsTheErrorAndRetryPlaysIt() {
        val coordinator = PlaybackCoordinator.getInstance(signInToHome().applicationContext)
        // The provider refuses the account as play is chosen: the direct stream (401) falls back to tickets (503).
        playAMovie { backend.setProviderAccountState("invalid") }
        waitAdvancing(30_000) { screen().contains("No se pudo autorizar el contenido. Intenta de nuevo.") }
        assertTrue(screen(), screen().contains("Error de reproducción") && focusedLine().contains("Reintentar"))
        assertTrue(backend.requests.any { it.startsWith("GET /provider/movie/") && it.endsWith(" 401") })

        backend.setProviderAccountState("valid")
        press("DPAD_CENTER")
        waitAdvancing { backend.requests.any { it.startsWith("GET /media/movie/") } }
        waitAdvancing { coordinator.playbackState.value.status.let { it != PlayerStatus.ERROR && it != PlayerStatus.PREPARING } }
        assertTrue(screen().contains("(Salir del reproductor)"))
    }

    @Test
    fun recreatedAfterFullscreenTheAppOffersTheSameMovieAgainAndResumesIt() {
        val coordinator = PlaybackCoordinator.getInstance(signInToHome().applicationContext)
        val title = playAMovie()
        waitAdvancing { coordinator.playbackState.value.mode == PlaybackMode.FULLSCREEN }
        val movie = coordinator.playbackState.value.contentId

        restoreFromSavedState()
        // The same session gets the title's detail back with "Reanudar"; OK plays it again.
        waitAdvancing(30_000) { screen().contains("(Detalle de $title") && screen().contains("Reanudar") }
        focusOn("Reanudar", "DPAD_DOWN", 4)
        press("DPAD_CENTER")
        waitAdvancing { coordinator.playbackState.value.mode == PlaybackMode.FULLSCREEN }
        assertEquals(movie, coordinator.playbackState.value.contentId)
    }
}

/** Opens Películas, the grid's first title and plays it, as a user would; returns the detail's title. */
fun AppHarness.playAMovie(beforePlay: () -> Unit = {}): String {
    openTopTab("Películas")
    waitAdvancing { screen().contains("Río Rojo") }
    // Down from the tabs past the filters into the grid (a poster shows its initials); OK opens the title's detail, then play.
    // No settle between presses here: PlayerResumeTest needs the main clock to stay put until play.
    waitAdvancing { posterFocused() || press("DPAD_DOWN").let { false } }
    press("DPAD_CENTER")
    waitAdvancing { screen().contains("Reproducir") }
    val title = screen().lines().first { "(Detalle de " in it }.substringAfter("(Detalle de ")
    focusOn("Reproducir", "DPAD_DOWN")
    beforePlay()
    press("DPAD_CENTER")
    return title
}
