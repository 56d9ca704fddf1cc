package com.dortanor.xtv.live

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest : AppHarness() {
    private fun moveDownTo(text: String) {
        repeat(8) { if (screen().contains("▶ $text")) return; press("DPAD_DOWN") }
        waitForText("▶ $text", 1_000)
    }

    @Test
    fun enVivoShowsChannelsAndTheirEpgTunesOpensTheGuideAndAsksThePinForAdults() {
        val activity = launch()
        approvePairing()
        waitForText("Inicio")
        press("DPAD_UP"); press("DPAD_RIGHT"); press("DPAD_CENTER") // top bar → En Vivo
        waitForText("XTV Noticias 24")
        assertTrue(screen().contains("Deportes") && screen().contains("Adultos"))

        // Categories, then → into the channel list: the focused channel shows its programme from the stub's EPG.
        moveDownTo("Noticias"); press("DPAD_RIGHT")
        waitForText("Noticiero Matutino")
        press("DPAD_DOWN")
        waitForText("Primer Plano")

        // OK tunes the channel in the preview (the validated provider's direct stream), OK again goes fullscreen.
        press("DPAD_CENTER")
        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        waitAdvancing { coordinator.playbackState.value.let { it.mode == PlaybackMode.PREVIEW && it.contentId == "1002" } }
        waitAdvancing { backend.requests.any { it.startsWith("GET /provider/live/xtvdemo/s3cret/1002") } }
        press("DPAD_CENTER")
        waitAdvancing { coordinator.playbackState.value.mode == PlaybackMode.FULLSCREEN }
        waitForText("Transmisión en directo")
        press("BACK")
        waitAdvancing { coordinator.playbackState.value.mode == PlaybackMode.PREVIEW }

        // → "Guía corta" opens the full guide; BACK closes it.
        press("DPAD_RIGHT"); press("DPAD_CENTER")
        waitForText("GUÍA DE PROGRAMACIÓN")
        press("BACK")
        compose.waitUntil(5_000) { !screen().contains("GUÍA DE PROGRAMACIÓN") }

        // The adult category asks for the PIN; a wrong one keeps it locked, the right one opens it.
        press("DPAD_LEFT"); press("DPAD_LEFT")
        moveDownTo("Adultos"); press("DPAD_CENTER")
        waitForText("CONTENIDO RESTRINGIDO")
        repeat(4) { press("1") }
        press("DPAD_CENTER")
        compose.waitUntil(10_000) { backend.requests.any { "content/adult/unlock" in it } }
        compose.waitForIdle()
        assertTrue(screen().contains("CONTENIDO RESTRINGIDO"))
        assertFalse(screen().contains("Nocturno+"))
        repeat(4) { press("DEL") }
        repeat(4) { press("0") }
        press("DPAD_CENTER")
        waitForText("Nocturno+")
        assertFalse(screen().contains("CONTENIDO RESTRINGIDO"))
    }
}
