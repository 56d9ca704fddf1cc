package com.dortanor.xtv.sports

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.openTab
import com.dortanor.xtv.shell.signInToHome
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import org.junit.Assert.assertEquals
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
        val activity = signInToHome()
        openTab("En Vivo")
        see("XTV Noticias 24")
        moveDownTo("Eventos"); press("DPAD_CENTER")
        see("América vs Chivas")
        // The stub's events in start order; the tennis final, already over, is not listed.
        val listed = listOf("América vs Chivas", "Lakers vs Celtics", "Velada de Boxeo", "Gran Premio de México").map { screen().indexOf(it) }
        assertEquals(listed.sorted(), listed)
        assertFalse(screen().contains("Final de Tenis"))

        // OK on the live event tunes one of its channels.
        press("DPAD_RIGHT"); see("▶ América vs Chivas")
        press("DPAD_CENTER")
        val coordinator = PlaybackCoordinator.getInstance(activity.applicationContext)
        waitAdvancing { coordinator.playbackState.value.let { it.mode != PlaybackMode.INACTIVE && it.contentId in setOf("2001", "2003") } }

        // Up from the list to the filter; choosing a sport narrows the events to it.
        repeat(3) { if ("Explorar eventos" !in screen()) { press("DPAD_UP"); press("DPAD_CENTER") } }
        see("Explorar eventos")
        moveDownTo("Basketball")
        press("DPAD_CENTER")
        waitAdvancing { "Lakers vs Celtics" in screen() && "América vs Chivas" !in screen().substringBefore("AGENDA XTV") }
    }
}
