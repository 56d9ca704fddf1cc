/*
 * Builds a playback capability snapshot from the device tier, the display size, probed video
 * decoders and passive bandwidth samples, and publishes it through a StateFlow. One process-wide
 * instance comes from getInstance. initialize registers a bandwidth listener on the main looper
 * and starts a background probe that fills cachedDeviceTier and cachedCapabilities. Each accepted
 * bandwidth sample, each getSnapshot call and the end of the probe re-run refreshSnapshotInternal,
 * which passes the caches and sample freshness to PlaybackCapabilityPolicy and stores its result
 * in the flow. Until the probe finishes, the conservative fallback capabilities and the MEDIUM
 * tier are used.
 */
package com.dortanor.xtv.performance

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlaybackCapabilityCollector private constructor(context: Context) {
    companion object {
        private const val TAG = "XTV_CAPABILITY_COLLECTOR"
        /**
         * Bandwidth samples shorter than 250 ms are ignored.
         */
        private const val MIN_SAMPLE_ELAPSED_MS = 250
        /**
         * Bandwidth samples under 262,144 bytes are ignored.
         */
        private const val MIN_SAMPLE_BYTES = 256 * 1024L

        @Volatile
        private var instance: PlaybackCapabilityCollector? = null

        /**
         * Double-checked locking on the companion: the volatile read skips the lock once an
         * instance exists, and the second check inside the lock stops two racing callers from each
         * building one.
         */
        fun getInstance(context: Context): PlaybackCapabilityCollector {
            return instance ?: synchronized(this) {
                instance ?: PlaybackCapabilityCollector(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Returns null if getInstance was never called. Otherwise it goes through getSnapshot, so
         * it also initializes the instance if needed and pushes a fresh value into the flow.
         */
        fun currentSnapshot(): PlaybackCapabilitySnapshot? {
            return instance?.getSnapshot()
        }
    }

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val isInitialized = AtomicBoolean(false)
    private val policy = PlaybackCapabilityPolicy()
    private val sampleCount = AtomicInteger(0)
    /**
     * Uses elapsedRealtime, so wall-clock changes do not affect the sample age. sampleCount tells
     * whether this value has been set yet.
     */
    private val lastSampleElapsedRealtimeMs = AtomicLong(0L)
    /**
     * Written once by the background probe and read from any thread; volatile makes the finished
     * object visible to readers.
     */
    @Volatile private var cachedCapabilities: VideoHardwareCapabilities? = null
    @Volatile private var cachedDeviceTier: PerformanceTier = PerformanceTier.MEDIUM

    /**
     * Initial value before any refresh: 720p, 2.5 Mbps and AVC only. A sampleAgeMs of -1 marks "no
     * sample".
     */
    private val _snapshotFlow = MutableStateFlow(
        PlaybackCapabilitySnapshot(
            profileVersion = 1,
            deviceTier = "MEDIUM",
            maxWidth = 1280,
            maxHeight = 720,
            maxBitrate = 2_500_000L,
            supportedCodecs = listOf("avc"),
            networkKnown = false,
            sampleAgeMs = -1L,
            codecLimits = VideoHardwareCapabilities.CONSERVATIVE_FALLBACK.codecs
        )
    )
    val snapshotFlow: StateFlow<PlaybackCapabilitySnapshot> = _snapshotFlow.asStateFlow()

    /**
     * Runs on the main thread through the handler given at registration. For example, a 200 ms
     * burst, a 100 KB transfer or a zero bitrate is dropped before it touches any state.
     */
    private val bandwidthListener = BandwidthMeter.EventListener { elapsedMs, totalBytes, bitrateBps ->
        if (elapsedMs < MIN_SAMPLE_ELAPSED_MS || totalBytes < MIN_SAMPLE_BYTES || bitrateBps <= 0L) {
            return@EventListener
        }
        // The time is stored before the count is raised, so a reader that sees a count above zero
        // also sees a real timestamp instead of the initial 0.
        lastSampleElapsedRealtimeMs.set(SystemClock.elapsedRealtime())
        sampleCount.incrementAndGet()
        // The policy gets the sample before the snapshot is rebuilt, so the new snapshot already
        // reflects it.
        policy.onPassiveSample(elapsedMs, totalBytes, bitrateBps)
        refreshSnapshotInternal()
    }

    fun initialize(): PlaybackCapabilityCollector {
        // compareAndSet lets only the first caller register the listener and start the probe, even
        // if several threads call at once. The flag is set first, so a failed registration is only
        // logged and is not attempted again.
        if (!isInitialized.compareAndSet(false, true)) {
            return this
        }

        try {
            val meter = DefaultBandwidthMeter.getSingletonInstance(appContext)
            meter.addEventListener(Handler(Looper.getMainLooper()), bandwidthListener)
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo registrar listener en DefaultBandwidthMeter: ${t.message}")
        }

        // Sondeo de HW y de pantalla diferido al segundo plano
        scope.launch {
            // Runs on Dispatchers.Default. Snapshots taken before this finishes use the fallback
            // capabilities, and the refresh afterwards publishes the probed ones.
            probeHardwareInBackground()
            refreshSnapshotInternal()
        }
        return this
    }

    /**
     * Recomputes the snapshot on every call rather than returning the flow's last value, so the
     * sample age is current. The result is also written to the flow.
     */
    fun getSnapshot(): PlaybackCapabilitySnapshot {
        if (!isInitialized.get()) {
            initialize()
        }
        return refreshSnapshotInternal()
    }

    /**
     * Can run at the same time on the main thread and on a background thread, and each call
     * overwrites the flow value, so the last writer wins.
     */
    private fun refreshSnapshotInternal(): PlaybackCapabilitySnapshot {
        val caps = cachedCapabilities ?: VideoHardwareCapabilities.CONSERVATIVE_FALLBACK
        val hasSample = sampleCount.get() > 0
        val ageMs = if (hasSample) {
            (SystemClock.elapsedRealtime() - lastSampleElapsedRealtimeMs.get()).coerceAtLeast(0L)
        } else {
            -1L
        }
        // A sample counts as fresh for two minutes. For example, a sample taken 90 s ago is fresh
        // and passes 90000. One taken 150 s ago is stale and passes -1, so stale and missing
        // samples look the same to the policy.
        val isFresh = hasSample && ageMs >= 0L && ageMs <= 120_000L
        val snapshot = policy.resolveSnapshot(
            deviceTier = cachedDeviceTier,
            hardwareCaps = caps,
            networkKnown = isFresh,
            sampleAgeMs = if (isFresh) ageMs else -1L
        )
        _snapshotFlow.value = snapshot
        return snapshot
    }

    /**
     * Steps run in order: tier, display, then decoders. The codec map is built locally and
     * published in a single volatile write, so readers never see a half-filled map.
     */
    private fun probeHardwareInBackground() {
        val t0 = SystemClock.elapsedRealtime()
        try {
            cachedDeviceTier = HardwareProfileDetector.detectDeviceTier(appContext)
        } catch (t: Throwable) {
            Log.w(TAG, "Fallo calculo de deviceTier en background: ${t.message}")
        }

        // 1. Detección de la resolución física de la pantalla
        var hdrSupported = false
        // Used when no display object is available.
        var displayW = 1920
        var displayH = 1080
        try {
            val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            // On API 30 and later, Context.getDisplay throws for a non-visual context such as the
            // application context. That throw is caught here, and the window manager's default
            // display is used instead.
            val display = if (Build.VERSION.SDK_INT >= 30) {
                (try { appContext.display } catch (_: Throwable) { null }) ?: wm?.defaultDisplay
            } else {
                wm?.defaultDisplay
            }

            if (display != null) {
                val mode = display.mode
                // Uses the mode's physical pixel size only when both dimensions are positive.
                // Otherwise it uses the display metrics.
                displayW = if (mode != null && mode.physicalWidth > 0 && mode.physicalHeight > 0) {
                    mode.physicalWidth
                } else {
                    appContext.resources.displayMetrics.widthPixels
                }
                displayH = if (mode != null && mode.physicalHeight > 0 && mode.physicalWidth > 0) {
                    mode.physicalHeight
                } else {
                    appContext.resources.displayMetrics.heightPixels
                }
                // isHdr requiere API 26+
                hdrSupported = if (Build.VERSION.SDK_INT >= 26) display.isHdr else false
            }
        } catch (_: Throwable) {
            // hdrSupported keeps its false default on this path.
            displayW = appContext.resources.displayMetrics.widthPixels
            displayH = appContext.resources.displayMetrics.heightPixels
        }

        // 2. Sondeo de capacidades máximas del MediaCodecList
        val codecsMap = mutableMapOf<String, CodecCapability>()
        try {
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)

            // The short ids are the map keys and the codecId values. AV1 is queried only on API 29
            // and later.
            val targetDecoders = listOf(
                MediaFormat.MIMETYPE_VIDEO_AVC to "avc",
                MediaFormat.MIMETYPE_VIDEO_HEVC to "hevc",
                MediaFormat.MIMETYPE_VIDEO_VP9 to "vp9"
            ).toMutableList()

            if (Build.VERSION.SDK_INT >= 29) {
                targetDecoders += MediaFormat.MIMETYPE_VIDEO_AV1 to "av1"
            }

            // Each MIME type is checked against every decoder. getCapabilitiesForType throws for a
            // type the codec lacks; that throw becomes null, and the codec is skipped.
            targetDecoders.forEach { (mimeType, canonicalId) ->
                codecList.codecInfos.forEach { info ->
                    if (info.isEncoder) return@forEach
                    val caps: MediaCodecInfo.CodecCapabilities = try {
                        info.getCapabilitiesForType(mimeType)
                    } catch (_: Throwable) {
                        null
                    } ?: return@forEach

                    val videoCaps = caps.videoCapabilities ?: return@forEach
                    val codecNameLower = info.name.lowercase(Locale.ROOT)

                    // Clasificar decoder por hardware o software
                    val isSoftware = if (Build.VERSION.SDK_INT >= 29) {
                        // API 29 and later report software-only codecs directly; older releases
                        // guess from the name prefixes below.
                        info.isSoftwareOnly
                    } else {
                        codecNameLower.startsWith("c2.android.") ||
                        codecNameLower.startsWith("omx.google.") ||
                        codecNameLower.startsWith("omx.ffmpeg.") ||
                        codecNameLower.contains(".sw.")
                    }
                    val hasHardware = !isSoftware

                    // 4K counts only for hardware decoders, so a software decoder that accepts
                    // 3840x2160 is capped at 1920x1080.
                    val canDecode4k2160 = try {
                        videoCaps.isSizeSupported(3840, 2160) && hasHardware
                    } catch (_: Throwable) {
                        false
                    }
                    val canDecode1080p = try {
                        videoCaps.isSizeSupported(1920, 1080)
                    } catch (_: Throwable) {
                        false
                    }
                    val canDecode720p = try {
                        videoCaps.isSizeSupported(1280, 720)
                    } catch (_: Throwable) {
                        false
                    }

                    // Takes the largest size tier that passed. For example, a decoder that accepts
                    // 1080p but not 4K gets 1920x1080, and one that passes no check gets 960x540.
                    val maxW = when {
                        canDecode4k2160 -> 3840
                        canDecode1080p -> 1920
                        canDecode720p -> 1280
                        else -> 960
                    }
                    val maxH = when {
                        canDecode4k2160 -> 2160
                        canDecode1080p -> 1080
                        canDecode720p -> 720
                        else -> 540
                    }
                    // Uses the top of the advertised bitrate range, or 20 Mbps if the query fails.
                    val bitrate = try {
                        videoCaps.bitrateRange.upper.toLong()
                    } catch (_: Throwable) {
                        20_000_000L
                    }

                    // The first decoder for an id is kept unless a later one is hardware where the
                    // kept one is software, or is of the same kind with a larger maxWidth. For
                    // example, software AVC at 1920 is replaced by hardware AVC at 1280, which is
                    // then replaced by hardware AVC at 3840. A software decoder never replaces a
                    // hardware one.
                    val previous = codecsMap[canonicalId]
                    // Preferimos siempre la ruta de Hardware acelerada como target primario
                    if (previous == null || (!previous.isHardwareAccelerated && hasHardware) || (previous.isHardwareAccelerated == hasHardware && maxW > previous.maxWidth)) {
                        codecsMap[canonicalId] = CodecCapability(
                            codec = canonicalId,
                            maxWidth = maxW,
                            maxHeight = maxH,
                            maxBitrate = bitrate,
                            isHardwareAccelerated = hasHardware,
                            supports4k = canDecode4k2160,
                            supports1080p = canDecode1080p,
                            supports720p = canDecode720p
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            // Any error escaping the inner guards stops the remaining decoder checks, but keeps
            // the entries already collected.
            Log.w(TAG, "Error durante sondeo de decodificadores: ${t.message}")
        }

        // AVC base de seguridad si el sondeo no lo detectó
        if (!codecsMap.containsKey("avc")) {
            codecsMap["avc"] = CodecCapability(
                codec = "avc",
                maxWidth = 1280,
                maxHeight = 720,
                maxBitrate = 2_500_000L,
                isHardwareAccelerated = true,
                supports4k = false,
                supports1080p = false,
                supports720p = true
            )
        }

        // Measures the whole probe, including tier detection and display lookup.
        val elapsed = SystemClock.elapsedRealtime() - t0
        cachedCapabilities = VideoHardwareCapabilities(
            displayWidth = displayW,
            displayHeight = displayH,
            codecs = codecsMap,
            isHdrSupported = hdrSupported,
            probeDurationMs = elapsed
        )
        
        Log.i(TAG, "sondeo_completado duracionMs=$elapsed tier=$cachedDeviceTier display=${displayW}x${displayH} codecs=${codecsMap.keys}")
    }
}
