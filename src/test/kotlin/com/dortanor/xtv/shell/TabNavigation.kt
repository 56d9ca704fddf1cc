package com.dortanor.xtv.shell

import android.os.Looper
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.ui.MainActivity
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Lets [millis] of main-looper time pass (debounces, delayed focus requests), then idles Compose. */
fun AppHarness.settle(millis: Long = 400) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    compose.waitForIdle()
}

/** The focused line without its indentation. */
fun AppHarness.focused(): String = focusedLine().trim()

/** Signs in as a new user and waits for Home with its focus. */
fun AppHarness.signInToHome(): MainActivity = launch().also { approveToHome() }

/** Approves the pairing code the started app shows and waits for Home with its focus. */
fun AppHarness.approveToHome() {
    approvePairing()
    // The first start in a JVM is slow on a loaded machine (class loading, the stub's first answers).
    waitForText("Películas destacadas", 45_000)
    compose.waitUntil(30_000) { focusedLine().isNotEmpty() }
}

/** True when a poster card holds the focus (a card shows its title's initials: ES, CA, RR …). */
fun AppHarness.posterFocused(): Boolean = focused().matches(Regex("▶ [A-ZÁÉÍÓÚÑ]{2}"))

/** Presses down until a poster card (of Home's rails or a catalogue grid) holds the focus. */
fun AppHarness.downToPoster(timeoutMillis: Long = 15_000) =
    waitAdvancing(timeoutMillis) { posterFocused() || press("DPAD_DOWN").let { settle(); false } }

/** Opens the top bar's tab [name] with the D-pad, then lets the screen settle. */
fun AppHarness.openTab(name: String) {
    openTopTab(name)
    settle()
}

/** Opens Ajustes from Home and moves down from the tab into the section menu. */
fun AppHarness.openSettings() {
    openTab("Ajustes")
    waitForText("A tu manera")
    press("DPAD_DOWN"); settle()
}

/** Moves from Ajustes' menu into the section list (shown by its heading's [subtitle]) down to the row [text] and presses it. */
fun AppHarness.clickRow(subtitle: String, text: String) {
    waitForText(subtitle)
    press("DPAD_RIGHT"); settle()
    focusOn(text, "DPAD_DOWN", 14)
    press("DPAD_CENTER"); settle()
}
