/*
 * Prepares the app process at startup and supplies the app-wide Coil image loader. onCreate writes
 * the startup profile, initializes the playback capability collector, then installs a telemetry
 * sender and logs an app-start event. The telemetry sender and the image loader's network fetcher
 * both reach the network through the injected networkFactory, so they depend on Hilt having
 * injected it.
 */
package com.dortanor.xtv

import android.app.Application
import android.util.Log
import androidx.profileinstaller.ProfileInstaller
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.network.TelemetryBatchDto
import com.dortanor.xtv.data.network.TelemetryEventDto
import com.dortanor.xtv.diagnostics.DeviceTelemetryLogger
import com.dortanor.xtv.performance.HardwareProfileDetector
import com.dortanor.xtv.performance.PerformanceTier
import com.dortanor.xtv.performance.PlaybackCapabilityCollector
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import okio.Path.Companion.toOkioPath

@HiltAndroidApp(Application::class)
class XtvApplication : Hilt_XtvApplication(), SingletonImageLoader.Factory {

    @Inject
    lateinit var networkFactory: NetworkFactory

    override fun onCreate() {
        super.onCreate()
        ProfileInstaller.writeProfile(this)
        PlaybackCapabilityCollector.getInstance(this).initialize()
        initTelemetryLogger()

    }

    private fun initTelemetryLogger() {
        // Each flush maps the logger's events to DTOs and sends them as one batch; failures are
        // logged and then rethrown, so the logger sees the send as failed.
        DeviceTelemetryLogger.init { events ->
            try {
                val gateway = networkFactory.createContentGateway()
                gateway.sendTelemetry(TelemetryBatchDto(events.map { TelemetryEventDto(it.event, it.data) }))
            } catch (e: Exception) {
                Log.w("XTV_TELEMETRY", "Send failed: ${e.message}"); throw e
            }
        }
        DeviceTelemetryLogger.log(
            "APP_START",
            "version" to "XTV RC392",
            "build" to "392",
            "device" to android.os.Build.MODEL,
            "manufacturer" to android.os.Build.MANUFACTURER,
            "os" to android.os.Build.VERSION.RELEASE
        )
    }

    override fun newImageLoader(context: PlatformContext): ImageLoader {
        val profile = HardwareProfileDetector.resolveProfile(this)
        // Budget is a share of the heap, then capped by tier: for example, 256 MiB max heap at 20
        // percent gives about 51 MiB, kept on non-LOW tiers but cut to 24 MiB on LOW.
        val memoryCacheBytes = (Runtime.getRuntime().maxMemory() * profile.memoryCachePercent / 100)
            .coerceAtMost((if (profile.tier == PerformanceTier.LOW) 24L else 64L) * 1024L * 1024L)
        val diskCacheBytes = (if (profile.tier == PerformanceTier.LOW) 96L else 192L) * 1024L * 1024L
        return ImageLoader.Builder(context)
            .components {
                // The lambda defers fetching the client until Coil first needs it, so image
                // downloads use the public client.
                val publicCallFactory: () -> okhttp3.Call.Factory = { networkFactory.publicClient }
                add(OkHttpNetworkFetcherFactory(callFactory = publicCallFactory), Uri::class)
            }
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizeBytes(memoryCacheBytes)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("xtv_artwork_cache").toOkioPath())
                    .maxSizeBytes(diskCacheBytes)
                    .build()
            }
            .build()
    }
}
