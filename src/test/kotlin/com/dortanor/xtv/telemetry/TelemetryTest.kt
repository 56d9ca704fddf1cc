/*
 * Exercises DeviceTelemetryLogger both as the app sets it up and with a send function swapped in
 * by the test. The first test waits for the logger's own timed flush to deliver an APP_START event
 * to the backend stub. The second test makes sends fail and checks that the queue keeps the newest
 * eighty events. It also checks that a failed send loses none of them and that they all go out in
 * one batch once sends succeed.
 */
package com.dortanor.xtv.telemetry

import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.diagnostics.DeviceTelemetryLogger
import com.dortanor.xtv.diagnostics.DeviceTelemetryLogger.TelemetryEntry
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** DeviceTelemetryLogger as XtvApplication sets it up, and its queue rules. */
class TelemetryTest : AppHarness() {
    private fun events(batch: JsonObject) = batch["events"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun theAppStartEventReachesTheStubWithTheLoggersOwnFlush() {
        launch(); approvePairing(); waitForText("Inicio")
        // Nothing flushes at once: the logger's timer sends the queue one minute after start.
        compose.waitUntil(80_000) { backend.telemetryBatches.isNotEmpty() }
        val start = backend.telemetryBatches.flatMap(::events).first { it["event"]!!.jsonPrimitive.content == "APP_START" }
        val data = start["data"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
        assertEquals("XTV RC392", data["version"])
        assertEquals("392", data["build"])
        assertTrue(data.toString(), data.keys.containsAll(listOf("device", "manufacturer", "os")))
    }

    @Test
    fun aFailedSendKeepsTheNewestEightyForTheNextFlush() {
        val up = AtomicBoolean(true)
        val attempts = AtomicInteger()
        val sent = CopyOnWriteArrayList<List<TelemetryEntry>>()
        // Replaces the app's sender. Every call counts an attempt, and while up is false the call
        // logs one more event and throws instead of recording the batch.
        DeviceTelemetryLogger.init { batch ->
            attempts.incrementAndGet()
            if (!up.get()) {
                DeviceTelemetryLogger.log("during-send")
                error("stub down")
            }
            sent += batch
        }
        fun flushAndWait() {
            val before = attempts.get()
            DeviceTelemetryLogger.flushNow()
            val until = System.currentTimeMillis() + 5_000
            // Waits up to five seconds for the sender to be called, then 200 ms more so the logger
            // has put a failed batch back in the queue before the snapshot is read.
            while (attempts.get() == before && System.currentTimeMillis() < until) Thread.sleep(20)
            Thread.sleep(200)
        }
        flushAndWait() // sends what the app logged so far
        sent.clear()

        up.set(false)
        repeat(100) { DeviceTelemetryLogger.log("E$it", "n" to it) }
        // Logging a hundred events leaves E20 to E99: the queue holds eighty and drops the oldest
        // twenty.
        assertEquals((20..99).map { "E$it" }, DeviceTelemetryLogger.snapshot().map { it.event })
        flushAndWait()
        // The returned batch goes behind the event logged during the send, which drops out first.
        assertEquals((20..99).map { "E$it" }, DeviceTelemetryLogger.snapshot().map { it.event })
        assertTrue(sent.isEmpty())

        up.set(true)
        flushAndWait()
        assertEquals((20..99).map { "E$it" }, sent.single().map { it.event })
        assertEquals("20", sent.single().first().data["n"])
        assertTrue(DeviceTelemetryLogger.snapshot().isEmpty())
    }
}
