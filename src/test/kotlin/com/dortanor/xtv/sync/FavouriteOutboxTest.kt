/*
 * Saves a favourite while the stub backend is stopped, then restarts the backend on the same port
 * and relaunches the app, expecting the queued item PUT to be answered 200 after the new start.
 * Reusing the port makes the address the app already uses reach the restarted stub.
 */
package com.dortanor.xtv.sync

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.downToPoster
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import org.junit.Test

/** A favourite saved while the account is unreachable waits in the outbox and goes out on the next start. */
class FavouriteOutboxTest : AppHarness() {
    @Test
    fun aFavouriteSavedOfflineReachesTheAccountOnTheNextStart() {
        signInToHome()
        downToPoster()
        press("DPAD_CENTER"); settle()
        waitForText("Guardar en Mi lista")
        // The port is whatever follows the last colon once the trailing slash is trimmed from
        // baseUrl.
        val port = backend.baseUrl.trimEnd('/').substringAfterLast(':').toInt()
        backend.stop()
        compose.onNodeWithText("Guardar en Mi lista").performClick(); settle()
        // The screen confirms the save even though the backend is down.
        waitForText("Guardado en Mi lista")

        backend.start(port)
        relaunch()
        waitForText("Películas destacadas")
        // Allows up to 20_000 ms for the queued PUT to be answered 200.
        waitAdvancing(20_000) { backend.requests.any { it.startsWith("PUT /api/v1/profiles/active/items 200") } }
    }
}
