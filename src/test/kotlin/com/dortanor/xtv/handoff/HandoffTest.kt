package com.dortanor.xtv.handoff

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.player.PlayerStatus
import com.dortanor.xtv.player.playAMovie
import com.dortanor.xtv.shell.signInToHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class HandoffTest : AppHarness() {
    @Test
    fun aHandoffForAPinProfileAsksThePinSwitchesProfilePlaysAndAcks() {
        val activity = launch()
        approvePairing()
        waitForText("Inicio")
        // The account gets a parental PIN and the kids' profile an entry PIN, as the phone app would set them.
        backend.account.parentalPin = "4321"
        backend.account.profiles.first { it.id == "p-kids" }.entryPinRequired = true
        val id = backend.pushHandoff("MOVIES", "m109", positionMs = 0, profileId = "p-kids")

        // The receiver's long poll starts once signed in (after its idle pause) and brings the PIN prompt.
        waitAdvancing(30_000, stepMillis = 2_000) { screen().contains("Enviaste contenido desde tu móvil") }
        repeat(4) { press("9") }
        press("DPAD_CENTER")
        waitForText("PIN incorrecto. Intenta de nuevo.")
        repeat(4) { press("DEL") }
        "4321".forEach { press(it.toString()) }
        press("DPAD_CENTER")

        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        waitAdvancing { coordinator.playbackState.value.let { it.mode == PlaybackMode.FULLSCREEN && it.contentId == "m109" } }
        assertTrue(backend.requests.toString(), backend.requests.any { it.startsWith("POST /api/v1/profiles/p-kids/activate 200") })
        waitAdvancing { backend.handoffAcks.isNotEmpty() }
        assertEquals(id, backend.handoffAcks.single()["id"].toString().trim('"'))
        assertEquals("ACCEPTED", backend.handoffAcks.single()["status"].toString().trim('"'))
    }

    @Test
    fun sendingFromThePlayersTrackMenuReachesThePhone() {
        val coordinator = PlaybackCoordinator.getInstance(signInToHome().applicationContext)
        playAMovie()
        // The stub's 4 s stream ends in fullscreen; BACK hides the controls and a key shows them again.
        waitAdvancing { coordinator.playbackState.value.status == PlayerStatus.ENDED }
        press("BACK")
        waitAdvancing { !screen().contains("(Formato de video)") }
        focusOn("Formato de video", "DPAD_UP")
        focusOn("Audio y Subtítulos", "DPAD_LEFT")
        press("DPAD_CENTER")
        waitForText("Pista 1") // the stream's audio track
        focusOn("Enviar al móvil", "DPAD_DOWN")
        press("DPAD_CENTER")

        waitAdvancing { backend.sentHandoffs.isNotEmpty() }
        val sent = backend.sentHandoffs.single()
        assertEquals("MOVIES", sent["catalog"].toString().trim('"'))
        assertEquals(coordinator.playbackState.value.contentId, sent["contentId"].toString().trim('"'))
        assertEquals("phone-ana", sent["targetDeviceId"].toString().trim('"'))
        waitAdvancing { ShadowToast.getTextOfLatestToast() == "Abriendo en tu móvil" }
    }
}
