package com.dortanor.xtv

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: starts the app against the stub backend and prints what the screen
 * shows after the start and after each step of -Dxtv.keys, a comma-separated list of remote keys
 * (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK), "text:WORDS" to type into the
 * focused field, "approve" to approve the pairing code on the stub as the phone would, and
 * "wait:TEXT" to wait until TEXT shows. The app's clocks, which Robolectric and Compose's test
 * rule hold still, run here as real time does on a TV, between steps and while a step waits. (Robolectric's
 * native graphics aborts the JVM on this machine when it captures the screen, so no PNG is saved.)
 */
class XtvStart : AppHarness() {
    // As a new user meets it: the stub's update 393 is offered at the start.
    override val updateOffered = true
    private var clock = System.nanoTime()

    @Test
    fun start() {
        launch()
        runClock()
        show("start")
        val steps = System.getProperty("xtv.keys").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        steps.forEach { step ->
            when {
                step.startsWith("text:") -> type(step.removePrefix("text:"))
                step.startsWith("wait:") -> waitInRealTime(step.removePrefix("wait:"))
                step == "approve" -> approvePairing()
                else -> press(step)
            }
            Thread.sleep(300)
            runClock()
            show(step)
        }
    }

    /**
     * Moves the app's two clocks on by the real time passed since the last call: the main looper's
     * (handlers, SystemClock) and Compose's (effects' delays, animations), running what fell due.
     */
    private fun runClock() {
        val passed = (System.nanoTime() - clock) / 1_000_000
        clock += passed * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed))
        compose.mainClock.advanceTimeBy(passed)
        compose.waitForIdle()
    }

    private fun waitInRealTime(text: String, timeoutMillis: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!screen().contains(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown after $timeoutMillis ms; the screen shows:\n${screen()}" }
            Thread.sleep(50)
            runClock()
        }
    }

    private fun show(step: String) {
        println("===== screen after $step =====")
        print(screen())
        // What the app handed to Android (the installer, a settings screen): Robolectric starts none.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.forEach { println("===== started: $it") }
    }
}
