package com.dortanor.xtv.player

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.signInToHome
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Alone in its class, so its JVM's process-wide player starts fresh. */
class PlayerResumeTest : AppHarness() {
    @Test
    fun aSecondStartResumesTheMovieWhereItWasLeft() {
        val coordinator = PlaybackCoordinator.getInstance(signInToHome().applicationContext)
        playAMovie()
        // The stub streams its 4 s of media in real time: leave once part of it has played.
        waitAdvancing(stepMillis = 10) { coordinator.player.currentPosition in 1 until coordinator.player.duration }
        val left = coordinator.player.currentPosition
        repeat(3) { if (coordinator.playbackState.value.mode == PlaybackMode.FULLSCREEN) press("BACK") }
        assertNotEquals(PlaybackMode.FULLSCREEN, coordinator.playbackState.value.mode)

        relaunch()
        waitForText("Inicio")
        playAMovie()
        // The new item is handed to the player already sought to where it was left (else at 0).
        waitAdvancing(stepMillis = 10) {
            coordinator.playbackState.value.currentRequestId.let { it != null && coordinator.player.currentMediaItem?.mediaId == it }
        }
        assertTrue("resumed at ${coordinator.player.currentPosition}, left at $left", coordinator.player.currentPosition >= left)
    }
}
