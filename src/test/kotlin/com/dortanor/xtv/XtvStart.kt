package com.dortanor.xtv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the app against the stub backend and prints what the screen
 * shows after the start and after each step of -Dxtv.keys, a comma-separated list of remote keys
 * (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK), "text:WORDS" to type into the
 * focused field, "approve" to approve the pairing code on the stub as the phone would, and
 * "wait:TEXT" to wait until TEXT shows. Each screen is also saved as target/screens/NN.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XtvStart : AppHarness() {
    @Test
    fun start() {
        launch()
        compose.waitForIdle()
        show(0, "start")
        val steps = System.getProperty("xtv.keys").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        steps.forEachIndexed { index, step ->
            when {
                step.startsWith("text:") -> type(step.removePrefix("text:"))
                step.startsWith("wait:") -> waitForText(step.removePrefix("wait:"))
                step == "approve" -> check(backend.pendingPairingCodes.count(backend::approvePairing) > 0) { "no pairing code waits for approval" }
                else -> press(step)
            }
            Thread.sleep(300)
            compose.waitForIdle()
            show(index + 1, step)
        }
    }

    private fun show(index: Int, step: String) {
        println("===== screen after $step =====")
        print(screen())
        runCatching {
            val dir = File("target/screens").apply { mkdirs() }
            val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
            File(dir, "%02d.png".format(index)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { println("(no PNG: ${it.message})") }
    }
}
