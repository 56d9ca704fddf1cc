/*
 * Saves a favourite for the signed-in main profile through FavoritesRepositoryImpl, using a
 * gateway from the running activity, and sees it counted in Mi XTV. It then switches to the Peques
 * profile through the profile chooser and expects that profile's list to be empty.
 */
package com.dortanor.xtv.sync

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.profiles.ProfileItemsRepository
import com.dortanor.xtv.profiles.openProfileChooser
import com.dortanor.xtv.data.repository.FavoritesRepositoryImpl
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.signInToHome
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ProfileIsolationTest : AppHarness() {
    @Test
    fun anotherProfileSeesOnlyItsOwnList() {
        val activity = signInToHome()
        // A movie saved by the Titular, through the app's repository and its signed-in gateway.
        val favorites = FavoritesRepositoryImpl(AppDatabase.getInstance(activity.application).favoritesDao(), ProfileItemsRepository(activity.networkFactory.createProfilesGateway()))
        // runBlocking waits for addFavorite to finish before Mi XTV opens, so the count can show
        // 1.
        runBlocking { favorites.addFavorite(Title(id = "m106", kind = "movie", title = "El Silencio del Mar")) }
        openTab("Mi XTV")
        waitForText("Mi lista · 1")

        // The profile chooser, then Peques (no PIN).
        openProfileChooser()
        focusOn("Peques", "DPAD_RIGHT"); press("DPAD_CENTER")
        // Allows up to 30_000 ms for Home to load after the profile switch.
        waitForText("Inicio", 30_000)
        openTab("Mi XTV")
        // The list count is kept per profile, so Peques starts at 0.
        waitForText("Mi lista · 0")
    }
}
