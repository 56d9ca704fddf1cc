package com.dortanor.xtv.myxtv

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.profiles.ProfileItemsRepository
import com.dortanor.xtv.data.repository.FavoritesRepositoryImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mi XTV from the app's start: the empty state, then a favourite movie and channel, and a title watched part-way. */
class MyXtvTest : AppHarness() {
    private fun focused() = screen().lines().lastOrNull { it.trimStart().startsWith("▶ ") }.orEmpty()

    private fun moveTo(text: String, key: String, max: Int = 8) {
        repeat(max) { if (focused().contains(text)) return; press(key) }
        assertTrue("focus never reached $text:\n${screen()}", focused().contains(text))
    }

    private fun served(request: String) = backend.requests.count { it.startsWith(request) && it.endsWith(" 200") }

    private fun openTab(tab: String) {
        moveTo("[Inicio]", "DPAD_UP", 12)
        moveTo("[$tab]", "DPAD_RIGHT"); press("DPAD_CENTER")
    }

    @Test
    fun favouritesAndHistoryShowAndSync() {
        val activity = launch(); approvePairing(); waitForText("Películas destacadas")
        openTab("Mi XTV")
        waitForText("Tu próxima historia empieza aquí")
        assertTrue(screen().contains("Mi lista · 0"))

        // A movie saved from its detail in Películas; the stub receives the profile item.
        openTab("Películas"); waitForText("TODOS LOS TÍTULOS")
        press("DPAD_DOWN"); press("DPAD_DOWN"); press("DPAD_CENTER")
        waitForText("Guardar en Mi lista")
        val movie = Regex("\\(Detalle de (.+)\\)").find(screen())!!.groupValues[1]
        moveTo("Guardar en Mi lista", "DPAD_RIGHT"); press("DPAD_CENTER")
        compose.waitUntil(10_000) { served("PUT /api/v1/profiles/active/items") == 1 }
        repeat(3) { if (screen().contains("(Detalle de ")) { press("BACK"); Thread.sleep(300) } }

        // A channel marked favourite elsewhere (Live) through the same repositories.
        val app = activity.application
        runBlocking {
            FavoritesRepositoryImpl(AppDatabase.getInstance(app).favoritesDao(), ProfileItemsRepository(activity.networkFactory.createProfilesGateway()))
                .addFavorite(Title(id = "1001", kind = "live", title = "XTV Noticias 24"))
            AppDatabase.getInstance(app).progressDao()
                .saveProgress(ProgressEntity("movie::m107", 1_200_000, 6_000_000, System.currentTimeMillis(), "movie"))
        }
        assertTrue(served("PUT /api/v1/profiles/active/items") == 2)

        openTab("Mi XTV")
        waitForText("Mi lista · 2")
        waitForText("Seguir viendo · 1")
        waitForText("Cartas a Lucía")
        println(screen())
        moveTo("Mi lista", "DPAD_DOWN"); press("DPAD_CENTER")
        waitForText(movie)
        println(screen())
    }
}
