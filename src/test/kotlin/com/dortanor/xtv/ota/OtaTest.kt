/*
 * Drives the update flow through the whole app while the stub offers release 393: the prompt at
 * start, the download and installer intent, putting an update off, refusing altered bytes, the
 * manual check in Ajustes, a mandatory prompt over AuthActivity, and the download URL allowlist.
 * Every test except the last begins with promptAtStart. resetOta closes any AuthActivity and
 * resets XtvOtaCenter's state, which is shared across the whole process.
 */
package com.dortanor.xtv.ota

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.approveToHome
import com.dortanor.xtv.shell.clickRow
import com.dortanor.xtv.shell.openSettings
import com.dortanor.xtv.ui.AuthActivity
import com.dortanor.xtv.ui.updates.OtaStatus
import com.dortanor.xtv.ui.updates.XtvOtaCenter
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The stub's release 393 as the app meets it at the start: prompt, download, checks, installer. */
class OtaTest : AppHarness() {
    /**
     * Makes the harness offer an update when the app starts.
     */
    override val updateOffered = true
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set only by the mandatory-release test, so teardown can close that activity.
     */
    private var auth: ActivityController<AuthActivity>? = null

    @After
    fun resetOta() {
        auth?.pause()?.stop()?.destroy()
        // XtvOtaCenter lives for the process: later tests start from no release.
        @Suppress("UNCHECKED_CAST")
        val state = XtvOtaCenter::class.java.getDeclaredField("stateMutable").apply { isAccessible = true }.get(null) as MutableStateFlow<OtaStatus>
        state.value = OtaStatus()
    }

    /**
     * Launches the app, checks the prompt's version and notes, and waits until "Actualizar ahora"
     * has focus, so the next OK acts on it.
     */
    private fun promptAtStart() {
        launch()
        waitForText("ACTUALIZACIÓN XTV")
        val shown = screen()
        assertTrue(shown, shown.contains("XTV RC393") && shown.contains("Mejoras de estabilidad y experiencia."))
        waitAdvancing { focusedLine().contains("Actualizar ahora") }
    }

    @Test
    fun theReleaseOfferedAtTheStartDownloadsVerifiedAndGoesToTheInstaller() {
        promptAtStart()
        press("DPAD_CENTER")
        waitAdvancing { focusedLine().contains("Instalar actualización ahora") }
        assertTrue(backend.requests.contains("GET /downloads/XTV-TV-V1.apk 200"))
        // The stored update file must match, byte for byte, what the stub served.
        assertArrayEquals(backend.otaApk, XtvOtaCenter.updateApk(app).readBytes())
        press("DPAD_CENTER")
        // The next activity the app tried to start.
        val installer = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The installer intent must be ACTION_VIEW with the APK MIME type.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        // The APK is handed over through the app's own content provider authority.
        assertEquals("com.dortanor.xtv.ota.provider", installer.data?.authority)
    }

    @Test
    fun anOptionalReleaseCanBePutOff() {
        promptAtStart()
        focusOn("Recordar más tarde", "DPAD_RIGHT")
        press("DPAD_CENTER")
        compose.waitUntil(5_000) { !screen().contains("ACTUALIZACIÓN XTV") }
        approvePairing(); waitForText("Inicio")
    }

    @Test
    fun aDownloadWhoseBytesChangedAfterTheCheckIsRefused() {
        promptAtStart()
        // Same size, one byte changed: only the hash tells.
        backend.otaApk = backend.otaApk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        press("DPAD_CENTER")
        waitForText("No se completó la descarga o verificación. Puedes reintentar.")
        // Every byte was read (100 %): the refusal came from the checks after the download.
        assertEquals(100, XtvOtaCenter.state.value.percentage)
        // The refused file is not left on disk.
        assertFalse(XtvOtaCenter.updateApk(app).exists())
    }

    @Test
    fun ajustesManualCheckDownloadsThePanelsApkAndShowsTheCodesMessage() {
        promptAtStart()
        press("BACK")
        approveToHome()
        openSettings()
        compose.onNodeWithText("Acerca de esta TV").performClick()
        clickRow("Versión e información de soporte", "Actualizaciones XTV")
        // Robolectric's package manager gives no package info for an archive when its signing
        // certificates are asked for, so the check stops at the code's first verdict on the file.
        waitAdvancing { XtvOtaCenter.state.value.error != null }
        // The notice shows at the end of the list, below the last row.
        focusOn("Vincular esta TV de nuevo", "DPAD_DOWN")
        waitForText("El archivo descargado no es un APK.")
        assertTrue(backend.requests.contains("GET /downloads/XTV-TV-V1.apk 200"))
    }

    @Test
    fun aMandatoryReleaseHoldsAuthActivityBehindThePrompt() {
        // Marks the seed's ota entry as mandatory.
        changeSeed { seed -> JsonObject(seed + ("ota" to JsonObject(seed.getValue("ota").jsonObject + ("mandatory" to JsonPrimitive(true))))) }
        // Built directly rather than through launch; the controller is kept so teardown can close
        // it.
        val activity = Robolectric.buildActivity(AuthActivity::class.java).also { auth = it }.setup().get()
        waitForText("ACTUALIZACIÓN CRÍTICA REQUERIDA")
        val shown = screen()
        assertTrue(shown, shown.contains("Actualización requerida…") && shown.contains("Salir de XTV") && shown.contains("XTV RC393"))
        assertFalse(shown.contains("Recordar más tarde") || shown.contains("Vincula"))
        // Dismissing must not hide a mandatory prompt.
        XtvOtaCenter.dismiss()
        compose.waitForIdle()
        assertTrue(screen().contains("ACTUALIZACIÓN CRÍTICA REQUERIDA"))
        // The activity neither finishes nor starts another activity while the prompt holds it.
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun onlyPlainHttpsOnTheUpdateDomainMayServeTheApk() {
        // An https URL on a subdomain of ota-vendor.example is accepted.
        assertTrue(XtvOtaCenter.allowedDownload(URL("https://dl.ota-vendor.example/x.apk")))
        // Each of these is refused: plain http, an explicit port, another domain, a lookalike name
        // that merely ends in the domain, and user info before the host.
        listOf(
            "http://ota-vendor.example/x.apk", "https://ota-vendor.example:443/x.apk", "https://cdn.vendor.example/x.apk",
            "https://evilota-vendor.example/x.apk", "https://user@ota-vendor.example/x.apk",
        ).forEach { assertFalse(it, XtvOtaCenter.allowedDownload(URL(it))) }
    }
}
