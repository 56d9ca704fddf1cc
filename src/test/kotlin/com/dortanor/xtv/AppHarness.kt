package com.dortanor.xtv

import android.content.Context
import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.network.DeviceValidatedProvider
import com.dortanor.xtv.data.security.SecureTokenStore
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.stub.StubBackend
import com.dortanor.xtv.ui.MainActivity
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does under Robolectric (XtvApplication, then MainActivity) against the
 * stub backend of stubs/backend, which the app reaches through the xtv.api.base setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = XtvApplication::class)
abstract class AppHarness {
    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule()

    lateinit var backend: StubBackend

    /** Whether the stub offers its seed's update: its prompt covers the app at each start, so tests of other jobs go without. */
    open val updateOffered = false
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun startBackend() {
        // The host is a TV: Compose then keeps the focused row of a list at a third of its height (as
        // on a TV), so what follows it shows.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        startStub(StubBackend())
        FakeUpdateHost.install()
        // The sandbox (and the DataStore singletons, objects) outlive a test: start each as a fresh
        // install, with no stored session and no provider account validated.
        runBlocking { SecureTokenStore(ApplicationProvider.getApplicationContext()).clearToken() }
        // The process-wide Room database too: no watch progress or cached rows from an earlier test.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).clearAllTables() }
        DeviceValidatedProvider.clear()
        rearmUiDispatcher()
    }

    /**
     * Compose's AndroidUiDispatcher.Main is process-wide: a dispatch still queued when an earlier test
     * ended lost its looper message, leaving the dispatcher marked as scheduled, so nothing run on it
     * (paged grids, some flows) would ever run again in this JVM. Post its callback once more.
     */
    private fun rearmUiDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main)
        val callback = field("dispatchCallback")
        if (field("scheduledTrampolineDispatch") == true) (field("handler") as android.os.Handler).post(callback as Runnable)
        if (field("scheduledFrameDispatch") == true) main.choreographer.postFrameCallback(callback as android.view.Choreographer.FrameCallback)
    }

    @After
    fun stopBackend() {
        try {
            controller?.pause()?.stop()?.destroy()
        } catch (e: IllegalArgumentException) {
            // A finishing MainActivity releases the process-wide PlaybackCoordinator, whose player may
            // have been built in an earlier test's Application: its receiver is unknown to this one.
            if (e.message?.startsWith("Receiver not registered") != true) throw e
        }
        // The process-wide PlaybackCoordinator would keep its player on this test's looper.
        PlaybackCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .run { (get(null) as PlaybackCoordinator?)?.release(); set(null, null) }
        backend.stop()
        System.clearProperty("xtv.api.base")
    }

    private fun startStub(stub: StubBackend) {
        backend = stub
        backend.offersUpdate = updateOffered
        System.setProperty("xtv.api.base", backend.start())
    }

    /** Restarts the stub backend on the default seed as [change] alters it (a test's own catalogue or release). */
    fun changeSeed(change: (JsonObject) -> JsonObject) {
        backend.stop()
        startStub(StubBackend(change(Json.parseToJsonElement(StubBackend.defaultSeedText()).jsonObject)))
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /** Closes MainActivity as leaving the app does, then starts it again (same process, stored data kept). */
    fun relaunch(): MainActivity {
        controller?.pause()?.stop()?.destroy()
        return launch()
    }

    /** Saves MainActivity's state and ends it, as Android does before killing the process, then starts it from that state. */
    fun restoreFromSavedState(): MainActivity {
        val saved = android.os.Bundle()
        controller!!.saveInstanceState(saved).pause().stop().get().finish()
        controller!!.destroy()
        return Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup(saved).get()
    }

    /** Waits until some text on the screen contains [text]. */
    fun waitForText(text: String, timeoutMillis: Long = 15_000) = try {
        compose.waitUntil(timeoutMillis) { screen().contains(text) }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown after $timeoutMillis ms; the screen shows:\n${screen()}", e)
    }

    /** Approves the pairing code that the app asked for, once it has asked, as the phone would. */
    fun approvePairing() {
        compose.waitUntil(15_000) { backend.pendingPairingCodes.isNotEmpty() }
        backend.pendingPairingCodes.forEach(backend::approvePairing)
    }

    /**
     * Sends one remote-control key (DPAD_UP/DOWN/LEFT/RIGHT, DPAD_CENTER, BACK, 0-9) to the window
     * that has focus: the last dialog still showing (Compose Dialog windows), else the activity.
     */
    fun press(key: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        val send: (KeyEvent) -> Boolean = dialog?.let { it::dispatchKeyEvent } ?: controller!!.get()::dispatchKeyEvent
        send(KeyEvent(KeyEvent.ACTION_DOWN, code))
        send(KeyEvent(KeyEvent.ACTION_UP, code))
        compose.waitForIdle()
    }

    /**
     * Waits (up to [timeoutMillis] of real time) until [condition] holds, letting the main looper's
     * clock run meanwhile: Robolectric's main clock is paused, so delay()s posted there (the player's
     * preparation, the handoff poll's pauses) only fire when time is advanced.
     */
    fun waitAdvancing(timeoutMillis: Long = 15_000, stepMillis: Long = 250, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met after $timeoutMillis ms; the screen shows:\n${screen()}" }
            Thread.sleep(50)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMillis))
            compose.waitForIdle()
        }
    }

    /** The focused line of [screen] (of the top window: a dialog's nodes come last), or "". */
    fun focusedLine(): String = screen().lines().lastOrNull { it.trimStart().startsWith("▶") }.orEmpty()

    /** Presses [key] until the focused element shows [text] (at most [max] presses). */
    fun focusOn(text: String, key: String, max: Int = 12) {
        repeat(max) { if (focusedLine().contains(text)) return; press(key) }
        check(focusedLine().contains(text)) { "no focus on $text after $max × $key; the screen shows:\n${screen()}" }
    }

    /** Opens a tab of the shell's top bar (Inicio, En Vivo, Películas, Series, Buscar, Mi XTV, Ajustes). */
    fun openTopTab(name: String) {
        val tabs = listOf("Inicio", "En Vivo", "Películas", "Series", "Buscar", "Mi XTV", "Ajustes")
        waitAdvancing { focusedLine().isNotEmpty() }
        focusOn("▶ [", "DPAD_UP")
        val at = tabs.indexOfFirst { focusedLine().contains("[$it]") }
        focusOn("[$name]", if (tabs.indexOf(name) > at) "DPAD_RIGHT" else "DPAD_LEFT")
        press("DPAD_CENTER")
    }

    /** Types [text] into the focused text field (a window below a dialog keeps its own focused node). */
    fun type(text: String) {
        compose.onNode(isFocused() and hasSetTextAction()).performTextInput(text)
        compose.waitForIdle()
    }

    /** The texts of the semantics tree, one node a line, indented; the focused node is marked "▶". */
    fun screen(): String {
        val out = StringBuilder()
        fun walk(node: SemanticsNode, depth: Int) {
            val config = node.config
            val words = listOfNotNull(
                config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            ).filter { it.isNotBlank() }
            val focused = config.getOrNull(SemanticsProperties.Focused) == true
            if (focused && words.isEmpty()) {
                // A focused container (a tab, a card) shows the texts inside it on its own line.
                val inner = mutableListOf<String>()
                fun collect(n: SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.let { inner += it.joinToString(" ") }
                    n.children.forEach(::collect)
                }
                collect(node)
                out.append("  ".repeat(depth)).append("▶ [").append(inner.joinToString(" · ")).append("]\n")
            } else if (words.isNotEmpty() || focused) {
                out.append("  ".repeat(depth)).append(if (focused) "▶ " else "").append(words.joinToString(" ")).append('\n')
            }
            node.children.forEach { walk(it, depth + 1) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = false).fetchSemanticsNodes().forEach { walk(it, 0) }
        return out.toString()
    }
}
