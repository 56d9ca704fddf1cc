package com.dortanor.xtv.sports

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * The sports arena as this build reaches it: SportsRoute and Home's "sports" destination open En Vivo
 * (LiveRouteLauncher, navigateDestination), whose "Eventos" category is the arena: the stub's events,
 * a sport filter, and OK on an event plays its live channel.
 */
class SportsArenaTest : AppHarness() {
    private fun see(text: String) = waitAdvancing { screen().contains(text) }

    private fun moveDownTo(text: String) {
        repeat(8) { if (screen().contains("▶ $text")) return; press("DPAD_DOWN") }
        waitForText("▶ $text", 1_000)
    }

    @Test
    fun eventsListTheStubsEventsFilterBySportAndPlay() {
        val activity = launch()
        approvePairing()
        waitForText("Inicio") // signing in runs on real time; afterwards the main clock is advanced as needed
        repeat(12) {
            val now = screen()
            if ("CATEGORÍAS" in now) return@repeat
            when {
                "▶ [En Vivo]" in now -> press("DPAD_CENTER")
                "▶ [Inicio]" in now -> { press("DPAD_RIGHT"); if ("▶ [En Vivo]" in screen()) press("DPAD_CENTER") }
                else -> press("DPAD_UP")
            }
            Thread.sleep(300)
        }
        see("XTV Noticias 24")
        moveDownTo("Eventos"); press("DPAD_CENTER")
        see("América vs Chivas")
        println("==== events\n" + screen())
        press("DPAD_RIGHT")
        println("==== right\n" + screen())
        press("DPAD_CENTER")
        see("Explorar eventos")
        println("==== filters\n" + screen())
        moveDownTo("Baloncesto")
        press("DPAD_CENTER")
        println("==== filtered\n" + screen())
        see("Lakers vs Celtics")
        assertFalse(screen().contains("América vs Chivas"))
        press("DPAD_DOWN")
        println("==== down\n" + screen())
        press("DPAD_CENTER")
        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        waitAdvancing { coordinator.playbackState.value.let { it.mode != PlaybackMode.INACTIVE && it.contentId == "2002" } }
    }
}
