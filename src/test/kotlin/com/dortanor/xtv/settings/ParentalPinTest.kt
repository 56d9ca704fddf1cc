/*
 * Sets up a parental PIN through XtvProfilesViewModel, wired to the signed-in app's own gateway.
 * It then checks that deleting the KIDS profile is held behind the PIN prompt: a short PIN is
 * refused at once, a wrong PIN is refused after a round trip, and only the right PIN lets the
 * DELETE go out. idleUntil runs the main looper between steps so the model's asynchronous work can
 * finish.
 */
package com.dortanor.xtv.settings

import android.os.Looper
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.signInToHome
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** PIN set-up and the PIN gate of a manage action, through the app's own signed-in gateway. */
class ParentalPinTest : AppHarness() {
    /**
     * Polls the condition for up to 10 s of wall time, idling the main looper each round and
     * sleeping 20 ms between rounds. On timeout, check throws IllegalStateException("timed out").
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun pinIsSetUpAndAWrongPinIsRefusedBeforeTheActionRuns() {
        val activity = signInToHome()
        val model = XtvProfilesViewModel(activity.networkFactory.createProfilesGateway())
        // The first load is done once the model is not busy and the PIN state is known; null means
        // it has not been read yet.
        idleUntil { !model.busy.value && model.pinConfigured.value != null }
        assertEquals(false, model.pinConfigured.value)

        model.setupPin("1234", "4321")
        // Entries that do not match are rejected synchronously with a status message, so no wait
        // is needed.
        assertEquals("Escribe el mismo PIN de cuatro dígitos dos veces.", model.status.value)
        model.setupPin("1234", "1234")
        idleUntil { !model.busy.value && model.pinConfigured.value == true }

        // first throws if no loaded profile has the KIDS role.
        val kids = model.profiles.value.first { it.role == "KIDS" }
        model.delete(kids)
        // delete does not run right away; it opens the PIN prompt instead.
        assertTrue(model.pinVisible.value)
        model.submitPin("12")
        // Two digits fail the four-digit check locally, so the error is set without a wait.
        assertEquals("Introduce un PIN de cuatro dígitos.", model.pinError.value)
        model.submitPin("9999")
        idleUntil { !model.busy.value && model.pinError.value != null }
        assertTrue(model.pinVisible.value)
        // After the wrong PIN the prompt stays open and no DELETE has been sent.
        assertTrue(backend.requests.none { it.startsWith("DELETE") })

        model.submitPin("1234")
        idleUntil { !model.busy.value && !model.pinVisible.value }
        // The request line carries the profile's path followed by a status starting with 2; the
        // whole request list is the failure message.
        assertTrue(backend.requests.toString(), backend.requests.any { it.startsWith("DELETE") && it.contains("profiles/${kids.id} 2") })
        assertTrue(model.profiles.value.none { it.id == kids.id })
    }
}
