/*
 * Keeps a bounded in-memory queue of timestamped events with string key/value data and hands
 * batches to a sender function supplied by init. log appends under a lock on the queue and drops
 * the oldest entry once 80 are held. A repeating coroutine started by init, and also flushNow,
 * drains the whole queue and passes a copy to the sender. An AtomicBoolean lets only one drain run
 * at a time, and a failed send puts the batch back, still bounded.
 */
package com.dortanor.xtv.diagnostics

import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Structured telemetry logger.
 * Events are batched and flushed every 60 seconds (or on explicit flush).
 *
 * Usage:
 *   DeviceTelemetryLogger.log("playback_start", mapOf("channel" to id, "codec" to "h264"))
 *   DeviceTelemetryLogger.log("memory_warning", mapOf("available_ram" to "124MB"))
 *   DeviceTelemetryLogger.flushNow()
 */
object DeviceTelemetryLogger {

    private const val TAG = "XTV_TELEMETRY"
    private const val BATCH_INTERVAL_MS = 60_000L
    private const val MAX_EVENTS = 80

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Every read and change happens inside synchronized(buffer); the constructor argument is only
     * an initial size, and the 80 limit comes from the checks in log and flush.
     */
    private val buffer = ArrayDeque<TelemetryEntry>(MAX_EVENTS)
    /**
     * A flush that finds this already set returns at once instead of waiting, so its events wait
     * for the next flush.
     */
    private val flushing = AtomicBoolean(false)
    private var flushJob: Job? = null
    /**
     * Until init sets this, a flush returns without touching the queue, so events wait for a flush
     * after init.
     */
    private var sender: (suspend (List<TelemetryEntry>) -> Unit)? = null

    fun init(senderFn: suspend (List<TelemetryEntry>) -> Unit) {
        sender = senderFn
        startPeriodicFlush()
        Log.d(TAG, "Telemetry logger initialized (buffer=$MAX_EVENTS, interval=${BATCH_INTERVAL_MS}ms)")
    }

    /**
     * Log a structured event. Non-blocking (goes through buffer).
     */
    fun log(event: String, data: Map<String, String> = emptyMap()) {
        val entry = TelemetryEntry(
            ts = System.currentTimeMillis(),
            event = event,
            data = data,
        )
        synchronized(buffer) {
            // With 80 entries held, logging an 81st removes the earliest, leaving 80.
            if (buffer.size >= MAX_EVENTS) buffer.pollFirst() // drop oldest to keep bounded
            buffer.addLast(entry)
        }
    }

    /**
     * Log with varargs map — convenience overload.
     */
    fun log(event: String, vararg pairs: Pair<String, Any?>) {
        // Null values become empty strings; with duplicate keys, associate keeps the last pair.
        val map = pairs.associate { (k, v) -> k to (v?.toString() ?: "") }
        log(event, map)
    }

    /**
     * Trigger immediate flush.
     */
    fun flushNow() {
        // Each call builds a fresh scope that nothing keeps or cancels.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            flush()
        }
    }

    /**
     * Get a snapshot of current buffer for debugging export.
     */
    fun snapshot(): List<TelemetryEntry> = synchronized(buffer) { buffer.toList() }

    private fun startPeriodicFlush() {
        // Cancelling the previous loop means a second init leaves one timer, not two.
        flushJob?.cancel()
        flushJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            while (isActive) {
                // The first periodic flush comes one full interval after init.
                delay(BATCH_INTERVAL_MS)
                flush()
            }
        }
    }

    private suspend fun flush() {
        if (!flushing.compareAndSet(false, true)) return
        try {
            val toSend: List<TelemetryEntry>
            synchronized(buffer) {
                // Returning here still runs the finally block, which clears the flag.
                if (buffer.isEmpty() || sender == null) return
                toSend = buffer.toList()
                // The copy is taken before clearing, so events logged during the send stay in the
                // queue.
                buffer.clear()
            }
            try {
                sender?.invoke(toSend)
                Log.d(TAG, "Flushed ${toSend.size} telemetry events")
            } catch (e: Exception) {
                Log.w(TAG, "Flush failed, re-enqueueing ${toSend.size} events: ${e.message}")
                // Re-enqueue on failure
                synchronized(buffer) {
                    for (entry in toSend) {
                        // Failed entries go behind events logged during the send. Example: 20 new
                        // plus 70 returned exceeds 80, so the 10 oldest new entries are dropped.
                        if (buffer.size >= MAX_EVENTS) buffer.pollFirst()
                        buffer.addLast(entry)
                    }
                }
            }
        } finally {
            flushing.set(false)
        }
    }

    @Serializable
    data class TelemetryEntry(
        val ts: Long = System.currentTimeMillis(),
        val event: String,
        val data: Map<String, String> = emptyMap(),
    )

    /**
     * Serializable batch payload for the telemetry endpoint.
     */
    @Serializable
    data class TelemetryBatch(
        val events: List<TelemetryEntryDto>,
    )

    /**
     * Unlike TelemetryEntry it has no timestamp, and nothing in this object builds it.
     */
    @Serializable
    data class TelemetryEntryDto(
        val event: String,
        val data: Map<String, String> = emptyMap(),
    )
}
