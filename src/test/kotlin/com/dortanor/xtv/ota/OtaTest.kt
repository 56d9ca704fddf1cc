package com.dortanor.xtv.ota

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.ui.AuthActivity
import com.dortanor.xtv.ui.updates.OtaCheck
import com.dortanor.xtv.ui.updates.OtaStatus
import com.dortanor.xtv.ui.updates.XtvOtaCenter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
/** The OTA check as the app runs it, against the stub and against a check server of the test's own. */
class OtaTest : AppHarness() {
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private var updates: HttpServer? = null
    private var auth: ActivityController<AuthActivity>? = null

    /** Answers the check URL with [status] and [body]; the app's check goes there from now on. */
    private fun serveCheck(status: Int, body: String) {
        updates?.stop(0)
        updates = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply {
            createContext("/api/v1/app/updates/check") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
                if (status != 204) exchange.responseBody.use { it.write(bytes) }
                exchange.close()
            }
            start()
        }
        System.setProperty("xtv.api.base", "http://127.0.0.1:${updates!!.address.port}/")
    }

    private fun release(
        versionCode: Long = 393, packageName: String = "com.dortanor.xtv", sha: String = "ab".repeat(32),
        size: Long = 1024, apkUrl: String = "https://ota-vendor.example/xtv.apk", mandatory: Boolean = false,
    ) = """{"updateAvailable":true,"release":{"apkUrl":"$apkUrl","sha256":"$sha","sizeBytes":$size,
        "versionCode":$versionCode,"packageName":"$packageName","versionName":"XTV RC$versionCode",
        "notes":"Guía más rápida.","mandatory":$mandatory}}"""

    @After
    fun resetOta() {
        auth?.pause()?.stop()?.destroy()
        updates?.stop(0)
        // XtvOtaCenter lives for the process: later tests start from no release.
        @Suppress("UNCHECKED_CAST")
        val state = XtvOtaCenter::class.java.getDeclaredField("stateMutable").apply { isAccessible = true }.get(null) as MutableStateFlow<OtaStatus>
        state.value = OtaStatus()
    }

    @Test
    fun theStubsReleaseIsRefusedAtTheCheckSinceItsApkIsNotOnTheUpdateHost() {
        launch()
        // The stub offers 393 with its APK at http://127.0.0.1/…, which allowedDownload refuses:
        // the check fails and the failure delay is stored.
        compose.waitUntil(15_000) {
            app.getSharedPreferences("xtv_ota", Context.MODE_PRIVATE).getLong("auto_check_delay_ms", 0) == 5_400_000L
        }
        assertTrue(backend.requests.any { it.startsWith("GET /api/v1/app/updates/check") && it.endsWith(" 200") })
        assertNull(XtvOtaCenter.state.value.release)
        approvePairing(); waitForText("Inicio")
        assertFalse(screen().contains("ACTUALIZACIÓN"))
    }

    @Test
    fun theCheckAcceptsOnlyANewerReleaseOfThisPackageWithAWellFormedDownload() {
        fun checked(status: Int, body: String): OtaCheck { serveCheck(status, body); return runBlocking { XtvOtaCenter.check(app, automatic = true) } }
        listOf(
            release(versionCode = 392), release(packageName = "com.other.tv"), release(sha = "a".repeat(63)),
            release(size = 0), release(size = 367001601), release(apkUrl = "http://ota-vendor.example/xtv.apk"),
            release(apkUrl = "https://ota-vendor.example:443/xtv.apk"), release(apkUrl = "https://cdn.vendor.example/xtv.apk"),
            release(apkUrl = "https://evilota-vendor.example/xtv.apk"),
        ).forEach { assertTrue(it, checked(200, it) is OtaCheck.Failed) }
        assertEquals(OtaCheck.Failed("Servicio OTA no disponible (HTTP 503)."), checked(503, "{}"))
        assertEquals(OtaCheck.Current, checked(204, ""))
        assertEquals(OtaCheck.Current, checked(200, """{"updateAvailable":false}"""))
        assertNull(XtvOtaCenter.state.value.release)
        val found = checked(200, release(sha = "AB".repeat(32), apkUrl = "https://dl.ota-vendor.example/xtv.apk")) as OtaCheck.Available
        assertEquals(393L to "ab".repeat(32), found.release.versionCode to found.release.sha256)
        assertEquals("available", XtvOtaCenter.state.value.phase)
    }

    private fun launchAuth(): AuthActivity =
        Robolectric.buildActivity(AuthActivity::class.java).also { auth = it }.setup().get()

    @Test
    fun aMandatoryReleaseHoldsAuthActivityBehindThePrompt() {
        serveCheck(200, release(mandatory = true))
        runBlocking { XtvOtaCenter.check(app, automatic = true) }
        // Neither the pairing screen nor, with a stored session, MainActivity comes up.
        val activity = launchAuth()
        waitForText("ACTUALIZACIÓN CRÍTICA REQUERIDA")
        val shown = screen()
        assertTrue(shown, shown.contains("Actualización requerida…") && shown.contains("Salir de XTV") && shown.contains("XTV RC393"))
        assertFalse(shown.contains("Recordar más tarde") || shown.contains("Vincula"))
        XtvOtaCenter.dismiss()
        compose.waitForIdle()
        assertTrue(screen().contains("ACTUALIZACIÓN CRÍTICA REQUERIDA"))
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anOptionalReleaseShowsItsNotesAndCanBePutOff() {
        serveCheck(200, release())
        launchAuth()
        waitForText("ACTUALIZACIÓN XTV")
        assertTrue(screen().contains("Guía más rápida."))
        compose.onNodeWithText("Recordar más tarde").performClick()
        compose.waitUntil(5_000) { !screen().contains("ACTUALIZACIÓN XTV") }
        assertFalse(screen().contains("Actualización requerida…"))
    }

    @Test
    fun aDownloadWhoseHashDiffersIsRefusedWithTheCodesStatus() {
        FakeUpdateHost.body = "no es la APK prometida".toByteArray()
        serveCheck(200, release(size = FakeUpdateHost.body.size.toLong()))
        runBlocking {
            assertTrue(XtvOtaCenter.check(app, automatic = true) is OtaCheck.Available)
            XtvOtaCenter.download(app)
        }
        val state = XtvOtaCenter.state.value
        assertEquals("error" to "No se completó la descarga o verificación. Puedes reintentar.", state.phase to state.error)
        // Every byte was read (100 %): the refusal came from the checks after the download.
        assertEquals(100, state.percentage)
        assertFalse(XtvOtaCenter.updateApk(app).exists())
    }
}
