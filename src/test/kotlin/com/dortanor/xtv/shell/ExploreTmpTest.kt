package com.dortanor.xtv.shell

import androidx.compose.ui.test.onNodeWithText
import com.dortanor.xtv.AppHarness
import org.junit.Test

class ExploreTmpTest : AppHarness() {
    fun focused() = screen().lines().firstOrNull { "▶" in it }?.trim().orEmpty()
    fun openTab(name: String) {
        compose.waitUntil(10_000) { if (!focused().startsWith("▶ [")) press("DPAD_UP"); focused().startsWith("▶ [") }
        compose.waitUntil(10_000) { if (focused() != "▶ [$name]") press("DPAD_RIGHT"); focused() == "▶ [$name]" }
        press("DPAD_CENTER")
    }
    @Test
    fun explore() {
        launch(); approvePairing(); waitForText("Ver ahora")
        openTab("Buscar"); waitForText("Escribe al menos")
        println("INPUT " + compose.onNodeWithText("Nombre de una", substring = true).fetchSemanticsNode().boundsInRoot)
        press("DPAD_DOWN"); Thread.sleep(300); compose.waitForIdle()
        println("AFTER DOWN " + focused())
        press("DPAD_LEFT"); press("DPAD_LEFT"); press("DPAD_CENTER"); Thread.sleep(2000); compose.waitForIdle()
        println(screen())
        press("DPAD_DOWN"); Thread.sleep(300); compose.waitForIdle()
        println("AFTER DOWN " + focused())
        press("BACK"); Thread.sleep(300); compose.waitForIdle()
        println("AFTER BACK " + focused())
        press("BACK"); Thread.sleep(1000); compose.waitForIdle()
        println("AFTER BACK2 " + screen())
    }
}
