package com.dortanor.xtv.myxtv

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.profiles.ProfileItemsRepository
import com.dortanor.xtv.data.repository.FavoritesRepositoryImpl
import com.dortanor.xtv.shell.signInToHome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mi XTV from the app's start: the empty state, then a favourite movie and channel, and a title watched part-way. */
class MyXtvTest : AppHarness() {
    private fun focused() = screen().lines().lastOrNull { it.trimStart().startsWith("▶ ") }.orEmpty()

    private fun moveTo(text: String, key: String, max: Int = 8) {
        repeat(max) { if (focused().contains(text)) { Thread.sleep(300); compose.waitForIdle(); return }; press(key) }
        assertTrue("focus never reached $text:\n${screen()}", focused().contains(text))
    }

    private fun served(request: String) = backend.requests.count { it.startsWith(request) && it.endsWith(" 200") }

    /** Back (or up) to the top bar, then along it to [tab]. */
    private fun openTab(tab: String) {
        repeat(4) { if (!focused().contains("[")) { press(if (screen().contains("Películas destacadas")) "DPAD_UP" else "BACK"); Thread.sleep(200) } }
        repeat(8) { if (!focused().contains("[$tab]")) press("DPAD_LEFT") }
        moveTo("[$tab]", "DPAD_RIGHT"); press("DPAD_CENTER")
    }

    @Test
    fun favouritesAndHistoryShowAndSync() {
        val activity = signInToHome()
        openTab("Mi XTV")
        waitForText("Tu próxima historia empieza aquí")
        assertTrue(screen().contains("Mi lista · 0"))

        // A movie and a channel marked favourite elsewhere, through the app's repositories and its
        // signed-in gateway, and a movie watched part-way.
        val app = activity.application
        val favorites = FavoritesRepositoryImpl(AppDatabase.getInstance(app).favoritesDao(), ProfileItemsRepository(activity.networkFactory.createProfilesGateway()))
        runBlocking {
            favorites.addFavorite(Title(id = "m106", kind = "movie", title = "El Silencio del Mar"))
            favorites.addFavorite(Title(id = "1001", kind = "live", title = "XTV Noticias 24"))
            AppDatabase.getInstance(app).progressDao()
                .saveProgress(ProgressEntity("movie::m107", 1_200_000, 6_000_000, System.currentTimeMillis(), "movie"))
        }
        assertTrue(backend.requests.toString(), served("PUT /api/v1/profiles/active/items") == 2)

        waitForText("Mi lista · 1")
        waitForText("Canales · 1")
        waitForText("Cartas a Lucía 80 min restantes")
        // Removing the movie (as the card menu does, through the same repository) updates the list and the account.
        runBlocking { favorites.removeFavorite("movie::m106") }
        waitForText("Mi lista · 0")
        compose.waitUntil(5_000) { served("PUT /api/v1/profiles/active/items") == 3 }

        // The title watched part-way opens from the history and resumes where it was left.
        moveTo("Cartas a Lucía", "DPAD_DOWN"); press("DPAD_CENTER")
        waitForText("(Detalle de Cartas a Lucía)")
        moveTo("Reproducir", "DPAD_LEFT"); press("DPAD_CENTER")
        // The player opens at the saved position (20:00 of 1:40:00).
        waitForText("(Reproductor de XTV)")
        waitForText("20:00")
    }

    @Test
    fun aTitleFromTheHistoryOpensOnItsCardWhileTheAccountIsUnreachable() {
        val activity = signInToHome()
        runBlocking {
            AppDatabase.getInstance(activity.application).progressDao()
                .saveProgress(ProgressEntity("movie::m107", 1_200_000, 6_000_000, System.currentTimeMillis(), "movie"))
        }
        openTab("Mi XTV")
        waitForText("Cartas a Lucía 80 min restantes")
        backend.stop()
        // The detail asks the account for the full title; it can't be reached, so the card stays.
        moveTo("Cartas a Lucía", "DPAD_DOWN"); press("DPAD_CENTER")
        waitForText("(Detalle de Cartas a Lucía)")
    }
}
