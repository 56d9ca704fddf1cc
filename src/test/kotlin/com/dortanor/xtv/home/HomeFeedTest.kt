/*
 * Signs in to the home screen and works its rails with remote keys and direct clicks, checking
 * both the screen and the requests the backend logged. The first test saves a title to Mi lista
 * and undoes it from the notice shown after leaving the detail. The second puts part-way progress
 * on the account and expects the continue row after a relaunch.
 */
package com.dortanor.xtv.home

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.downToPoster
import com.dortanor.xtv.shell.focused
import com.dortanor.xtv.shell.posterFocused
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeFeedTest : AppHarness() {

    @Test
    fun railTitleOpensItsDetailAndTheFavouriteToggleMarksItAndUndoClearsIt() {
        signInToHome()
        // Mi XTV visited first, then back to Inicio: the save below still reaches the account.
        openTab("Mi XTV"); waitForText("Tu lista, tus canales y tu progreso.")
        openTab("Inicio"); waitForText("Películas destacadas")
        // The named rail titles and the rail heading must all be on screen; each failed assertion
        // names the missing text.
        listOf("El Silencio del Mar", "Cartas a Lucía", "Río Rojo", "Películas destacadas").forEach { assertTrue(it, screen().contains(it)) }
        downToPoster(10_000)
        press("DPAD_CENTER"); settle()
        // On failure the screen is printed before the error is rethrown, so the log shows what was
        // there instead.
        runCatching { waitForText("Guardar en Mi lista", 8_000) }.onFailure { println(screen()) }.getOrThrow()

        compose.onNodeWithText("Guardar en Mi lista").performClick(); settle()
        waitForText("Guardado en Mi lista")
        // The "2" prefix accepts any 2xx status for the watchlist save.
        compose.waitUntil(5_000) { backend.requests.any { it.startsWith("PUT /api/v1/profiles/active/watchlist 2") } }
        waitForText("Quitar de Mi lista")
        // This is a lambda, so each call recounts. saved holds the count before the undo, and the
        // undo's own PUT must raise it.
        val itemPuts = { backend.requests.count { it.startsWith("PUT /api/v1/profiles/active/items 200") } }
        waitAdvancing { itemPuts() >= 1 }
        val saved = itemPuts()

        // Back closes the detail; the notice offers the undo, which clears the favourite here and on the account.
        press("BACK"); settle()
        waitForText("Deshacer")
        compose.onNodeWithText("Deshacer").performClick(); settle()
        waitAdvancing { itemPuts() > saved }
        // After the undo, focus is back on the poster. Reopening its detail offers saving again,
        // which shows the favourite is gone.
        waitAdvancing { posterFocused() }
        press("DPAD_CENTER"); settle()
        waitForText("Guardar en Mi lista", 8_000)
    }

    @Test
    fun aTitleWatchedPartWayShowsInTheContinueRow() {
        val activity = signInToHome()
        assertTrue(screen().contains("Tu progreso aparecerá aquí."))
        // Cartas a Lucía opened from its rail card and played, then left.
        downToPoster()
        // Moves left at most six times, stopping as soon as the focused card shows "CA".
        repeat(6) { if (!focused().contains("CA")) press("DPAD_LEFT") }
        focusOn("CA", "DPAD_RIGHT")
        press("DPAD_CENTER"); settle()
        waitForText("Reproducir", 8_000)
        compose.onNodeWithText("Reproducir").performClick()
        val player = PlaybackCoordinator.getInstance(activity)
        waitAdvancing { player.playbackState.value.mode == PlaybackMode.FULLSCREEN }
        // Each poll presses BACK while the player is still fullscreen, and succeeds once it has
        // left fullscreen.
        waitAdvancing { if (player.playbackState.value.mode == PlaybackMode.FULLSCREEN) press("BACK"); player.playbackState.value.mode != PlaybackMode.FULLSCREEN }
        // The decoder-less player cannot advance here, so its reporter's 20 of 100 minutes go to the account directly.
        runBlocking { activity.continuityRepository.put("movie", "m107", 1_200_000, 6_000_000) }
        relaunch()
        waitForText("Seguir viendo")
        // 100 minutes less the 20 saved leaves the 80 min asserted, and the empty-row hint must be
        // gone.
        waitAdvancing { !screen().contains("Tu progreso aparecerá aquí.") && screen().contains("Cartas a Lucía") && screen().contains("80 min") }
    }
}
