package com.dortanor.xtv

import org.junit.Test

/**
 * The README's start command: starts the app against the stub backend and prints what the screen
 * shows after the start and after each step of -Dxtv.keys, a comma-separated list of remote keys
 * (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK), "text:WORDS" to type into the
 * focused field, "approve" to approve the pairing code on the stub as the phone would, and
 * "wait:TEXT" to wait until TEXT shows. (Robolectric's native graphics aborts the JVM on this
 * machine when it captures the screen, so no PNG is saved.)
 */
class XtvStart : AppHarness() {
    @Test
    fun start() {
        launch()
        compose.waitForIdle()
        show("start")
        val steps = System.getProperty("xtv.keys").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        steps.forEach { step ->
            when {
                step.startsWith("text:") -> type(step.removePrefix("text:"))
                step.startsWith("wait:") -> waitForText(step.removePrefix("wait:"))
                step == "approve" -> approvePairing()
                else -> press(step)
            }
            Thread.sleep(300)
            compose.waitForIdle()
            show(step)
        }
    }

    private fun show(step: String) {
        println("===== screen after $step =====")
        print(screen())
    }
}
