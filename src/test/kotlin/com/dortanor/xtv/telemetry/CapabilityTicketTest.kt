package com.dortanor.xtv.telemetry

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.performance.PlaybackCapabilityCollector
import com.dortanor.xtv.performance.PlaybackCapabilitySnapshot
import com.dortanor.xtv.shell.downToPoster
import com.dortanor.xtv.shell.focused
import com.dortanor.xtv.shell.signInToHome
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The capability snapshot sent with playback tickets. (A class of its own: the process-wide
 * PlaybackCoordinator keeps the repository of the first test that built it, and so its stub.)
 */
class CapabilityTicketTest : AppHarness() {
    @Test
    fun playingAHomeTitleAsksATicketThatCarriesTheCapabilitySnapshot() {
        val activity = signInToHome()
        // Down to a poster of the movie rail (its card shows the title's initials), OK opens the
        // title's detail with "Reproducir" focused, OK plays.
        downToPoster(20_000)
        press("DPAD_CENTER")
        waitAdvancing { focused() == "▶ Reproducir" }
        press("DPAD_CENTER")
        // With the provider validated the movie plays from the provider's URL; the ticket asked
        // alongside authorises it, and carries the collector's snapshot.
        waitAdvancing(30_000) { backend.ticketRequests.isNotEmpty() }
        assertTrue(backend.requests.toString(), backend.requests.any { it.startsWith("POST /api/v1/content/movies/candidate 200") })
        val sent = Json.decodeFromJsonElement(PlaybackCapabilitySnapshot.serializer(), backend.ticketRequests.single()["playbackProfile"]!!)
        val device = PlaybackCapabilityCollector.getInstance(activity).snapshotFlow.value
        assertEquals(listOf(device.deviceTier, device.supportedCodecs, device.codecLimits), listOf(sent.deviceTier, sent.supportedCodecs, sent.codecLimits))
        assertTrue(sent.toString(), sent.maxWidth > 0 && sent.maxBitrate > 0)
    }
}
