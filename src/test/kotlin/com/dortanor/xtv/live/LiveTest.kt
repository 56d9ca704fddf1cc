package com.dortanor.xtv.live

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.signInToHome
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest : AppHarness() {
    private fun see(text: String) = waitAdvancing { screen().contains(text) }

    private fun moveDownTo(text: String) {
        repeat(8) { if (screen().contains("▶ $text")) return; press("DPAD_DOWN") }
        waitForText("▶ $text", 1_000)
    }

    @Test
    fun enVivoShowsChannelsAndTheirEpgOpensTheGuideAsksThePinForAdultsAndTunes() {
        val activity = signInToHome()
        openTab("En Vivo")
        see("XTV Noticias 24")
        assertTrue(screen().contains("Deportes") && screen().contains("Adultos"))

        // Categories, then → into the channel list: the focused channel shows its programme from the stub's EPG.
        moveDownTo("Noticias"); press("DPAD_RIGHT")
        // (The stub's programmes repeat from midnight UTC, so which one is on depends on the hour.)
        waitAdvancing { listOf("Noticiero Matutino", "Análisis Semanal", "Noticias al Mediodía").any { it in screen() } }
        press("DPAD_DOWN")
        waitAdvancing { listOf("Primer Plano", "Mundo Económico").any { it in screen() } }

        // → "Guía corta" opens the full guide; BACK closes it.
        repeat(3) { if ("▶ Guía corta" !in screen()) press("DPAD_RIGHT") }
        press("DPAD_CENTER")
        see("GUÍA DE PROGRAMACIÓN")
        press("BACK")
        compose.waitUntil(5_000) { !screen().contains("GUÍA DE PROGRAMACIÓN") }

        // The adult category asks for the PIN; a wrong one keeps it locked, the right one opens it.
        press("DPAD_LEFT"); press("DPAD_LEFT")
        moveDownTo("Adultos"); press("DPAD_CENTER")
        see("CONTENIDO RESTRINGIDO")
        repeat(4) { press("1") }
        press("DPAD_CENTER")
        // The stub refuses it; the dialog says so and stays.
        waitAdvancing { backend.requests.any { "content/adult/unlock" in it } && "PIN incorrecto" in screen() }
        assertTrue(screen().contains("CONTENIDO RESTRINGIDO"))
        assertFalse(screen().contains("Nocturno+"))
        // BACK closes the prompt; OK on the category asks again, with an empty PIN.
        press("BACK")
        waitAdvancing { "CONTENIDO RESTRINGIDO" !in screen() }
        press("DPAD_CENTER")
        see("CONTENIDO RESTRINGIDO")
        repeat(4) { press("0") }
        press("DPAD_CENTER")
        see("Nocturno+")
        assertFalse(screen().contains("CONTENIDO RESTRINGIDO"))

        // OK on a channel tunes it in the preview: the app plays the validated provider's direct stream.
        press("DPAD_RIGHT"); see("Programación para adultos")
        press("DPAD_CENTER")
        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        waitAdvancing { coordinator.playbackState.value.let { it.mode == PlaybackMode.PREVIEW && it.contentId == "9001" } }
        waitAdvancing { backend.requests.any { it.startsWith("GET /provider/live/xtvdemo/s3cret/9001") } }
    }

    @Test
    fun channelUpStepsFromTheChannelPickedInTheListNotFromTheLastZap() {
        val activity = signInToHome()
        openTab("En Vivo")
        see("XTV Noticias 24")
        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        val playing = { coordinator.playbackState.value.playingChannelId }
        fun fullscreen() = waitAdvancing { coordinator.playbackState.value.mode == PlaybackMode.FULLSCREEN }

        // OK tunes the focused channel, OK again opens it fullscreen, where CHANNEL_UP zaps to the next.
        moveDownTo("Noticias"); press("DPAD_RIGHT")
        focusOn("XTV Noticias 24", "DPAD_UP")
        press("DPAD_CENTER"); waitAdvancing { playing() == "1001" }
        press("DPAD_CENTER"); fullscreen()
        press("CHANNEL_UP"); waitAdvancing { playing() == "1002" }

        // Back in the list, the first channel picked again: the next zap starts from it.
        // BACK first hides the overlay's controls, then leaves fullscreen.
        repeat(3) { if (coordinator.playbackState.value.mode == PlaybackMode.FULLSCREEN) { press("BACK"); Thread.sleep(500) } }
        // Focus comes back to the categories; → enters the channels.
        waitAdvancing { focusedLine().contains("Buscar canal") }
        press("DPAD_RIGHT")
        focusOn("XTV Noticias 24", "DPAD_UP")
        press("DPAD_CENTER"); waitAdvancing { playing() == "1001" }
        press("DPAD_CENTER"); fullscreen()
        press("CHANNEL_UP"); waitAdvancing { playing() != "1001" }
        assertEquals("1002", playing())
    }
}
