/*
 * Runs the app's over-the-air update flow and publishes its progress through one StateFlow of
 * OtaStatus. Automatic checks start from onActivityStarted and ask a JSON endpoint whether a
 * release exists. A manual check instead downloads a fixed APK at once and keeps it only if it is
 * newer and signed like the installed app. A listed release is fetched by download, hashed and
 * checked, then moved to the cache file that install hands to the system installer. The phase
 * string in the state gates each step, and awaitingInstallerPermission links the settings screen
 * to resumeAfterPermission.
 */
package com.dortanor.xtv.ui.updates

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.XtvEndpoints
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvLoadingMark
import com.dortanor.xtv.ui.theme.cinemaSurface
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

object XtvOtaCenter {
    internal val CHECK_URL: String get() = XtvEndpoints.otaCheckUrl
    /**
     * Upper byte limit shared by the manifest size check, the server's declared length and the
     * running byte count in both download loops.
     */
    private const val MAX_APK_BYTES: Long = 367001600L
    /**
     * Every method either replaces the whole value or copies it, and state exposes it read-only.
     */
    private val stateMutable = MutableStateFlow(OtaStatus())
    val state: StateFlow<OtaStatus> = stateMutable.asStateFlow()
    /**
     * Set by reviewInstallerPermission just before opening settings, read once by
     * resumeAfterPermission and cleared by install, so returning from settings resumes only after
     * that screen was opened from here.
     */
    private var awaitingInstallerPermission = false
    /**
     * SupervisorJob keeps one failed startup check from cancelling the scope and later launches,
     * and Dispatchers.Default keeps the work off the main thread.
     */
    private val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val startupChecks = OtaForegroundCheckPolicy(startupScope)
    private val foregroundSessions = OtaForegroundSession()

    fun onActivityStarted(context: Context) {
        // onStarted pairs with onActivityStopped, and the key it returns goes to startupChecks
        // together with the check block.
        val sessionKey = foregroundSessions.onStarted()
        // The application context is captured so the launched coroutine holds no reference to the
        // starting activity.
        val app = context.applicationContext
        startupScope.launch {
            // Skips the launch when mayCheckAutomaticOta rejects the current phase, before any
            // preference is written.
            if (!mayCheckAutomaticOta(stateMutable.value.phase)) return@launch
            startupChecks.check(sessionKey) {
                val preferences = app.getSharedPreferences("xtv_ota", Context.MODE_PRIVATE)
                // The time and the regular delay, both in milliseconds, are stored before the
                // request, so the attempt is recorded even if the check never completes.
                preferences.edit().putLong("last_auto_check_ms", System.currentTimeMillis()).putLong("auto_check_delay_ms", 21_600_000L).apply()
                val result = check(app, automatic = true)
                // A failed check retries sooner than the regular interval.
                if (result is OtaCheck.Failed) preferences.edit().putLong("auto_check_delay_ms", 5_400_000L).apply()
                result
            }
        }
    }

    /**
     * Forwards whether the stop comes only from a configuration change. Session tracking stays in
     * foregroundSessions.
     */
    fun onActivityStopped(changingConfigurations: Boolean) = foregroundSessions.onStopped(changingConfigurations)
    fun resumeAfterPermission(context: Context) {
        // Acts only once after reviewInstallerPermission opened settings. The flag is cleared
        // first, so repeated resumes do nothing.
        if (!awaitingInstallerPermission) return
        awaitingInstallerPermission = false
        // Continues only if phase is ready and the APK is still in the cache.
        if (stateMutable.value.phase == "ready" && updateApk(context).isFile) {
            // On Android 8 and later the grant is read again, and a thrown exception counts as not
            // granted. A denial leaves the APK in place and shows an error instead of starting the
            // installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)) {
                stateMutable.value = stateMutable.value.copy(error = "Android todavía no autoriza la instalación. Si XTV aparece como Permitida, revisa el permiso de nuevo o reinicia la TV antes de reintentar.", installerPermissionHelp = true)
            } else install(context)
        }
    }

    fun reviewInstallerPermission(context: Context) {
        // Does nothing below Android 8, where no per-app install setting exists, or when no ready
        // APK is waiting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || stateMutable.value.phase != "ready" || !updateApk(context).isFile) return
        // The package URI opens the settings page for this app, and FLAG_ACTIVITY_NEW_TASK lets a
        // non-activity context start it.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The flag is set before startActivity so the return is recognised, and reset if no
        // settings screen can be opened.
        try { awaitingInstallerPermission = true; context.startActivity(intent) } catch (error: Exception) { awaitingInstallerPermission = false; stateMutable.value = stateMutable.value.copy(error = "No se pudieron abrir los permisos de instalación. Revísalos desde Ajustes de Android TV.", installerPermissionHelp = true) }
    }

    // Only plain https downloads from the update domain, on the default port and without credentials.
    internal fun allowedDownload(url: URL): Boolean {
        // Lowercasing with Locale.ROOT makes the host comparison independent of case and of the
        // device language.
        val host = url.host.lowercase(Locale.ROOT)
        // The leading dot means only subdomains match, not a host that merely ends with the same
        // letters. getPort is -1 only when no port is written, so even an explicit :443 is
        // refused.
        return url.protocol.equals("https", true) && (host == "ota-vendor.example" || host.endsWith(".ota-vendor.example")) && url.port == -1 && url.userInfo == null
    }

    suspend fun check(context: Context, automatic: Boolean): OtaCheck {
        // Manual checks take the direct APK path and never query the endpoint.
        if (!automatic) return checkDirectApk(context)
        // The phase is tested again here because check is public and can be called outside
        // onActivityStarted.
        if (!mayCheckAutomaticOta(stateMutable.value.phase)) {
            return OtaCheck.Failed("Ya hay una actualización en curso o lista para instalar.")
        }
        val result = withContext(Dispatchers.IO) {
            try {
                // The package name is URL-encoded. 392 is sent as the version code, and a release
                // must exceed it below.
                val url = URL("$CHECK_URL?platform=android_tv&package_name=${Uri.encode(context.packageName)}&version_code=392")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    // Redirects are not followed, so a 3xx reply falls into the else branch as a
                    // failure carrying its HTTP code.
                    connectTimeout = 6_000; readTimeout = 7_000; setRequestProperty("Accept", "application/json"); instanceFollowRedirects = false
                }
                try {
                    when (connection.responseCode) {
                        200 -> {
                            val body = connection.inputStream.bufferedReader().use { it.readText() }
                            // The whole body is read first. More than 65,536 characters throws,
                            // and the outer catch turns that into the generic Failed message.
                            require(body.length <= 65_536) { "Respuesta OTA demasiado grande" }
                            val json = JSONObject(body)
                            // A missing updateAvailable field counts as false, giving Current.
                            if (!json.optBoolean("updateAvailable", false)) {
                                OtaCheck.Current
                            } else {
                                val item = json.getJSONObject("release")
                                val releaseUrl = item.getString("apkUrl")
                                // Lowercased so an uppercase hex digest still passes the pattern
                                // and later matches the lowercase digest computed in download.
                                val hash = item.getString("sha256").lowercase(Locale.ROOT)
                                val sizeBytes = item.getLong("sizeBytes")
                                val versionCode = item.getLong("versionCode")
                                // Every condition must hold or the manifest is refused. For
                                // example, versionCode 392, sizeBytes 0, a 63-character hash or an
                                // apkUrl with a port each throw and end as Failed.
                                require(item.getString("packageName") == context.packageName && versionCode > 392L && sizeBytes in 1..MAX_APK_BYTES && hash.matches(Regex("[0-9a-f]{64}")) && allowedDownload(URL(releaseUrl))) { "Manifiesto OTA incompatible" }
                                // A missing versionName falls back to the number, and missing
                                // notes and mandatory fall back to defaults.
                                OtaCheck.Available(OtaRelease(context.packageName, versionCode, item.optString("versionName", versionCode.toString()), releaseUrl, hash, sizeBytes, item.optString("notes", "Mejoras de estabilidad y experiencia."), item.optBoolean("mandatory", false)))
                            }
                        }
                        // 204 No Content is read as no update.
                        204 -> OtaCheck.Current
                        else -> OtaCheck.Failed("Servicio OTA no disponible (HTTP ${connection.responseCode}).")
                    }
                } finally { connection.disconnect() }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // Any other exception, including JSON and require failures, becomes Failed.
                // CancellationException is rethrown just before this, so coroutine cancellation
                // still propagates.
                OtaCheck.Failed("No se pudo consultar el servidor de actualizaciones.")
            }
        }
        // update applies afterAutomaticCheck atomically against the latest state, which other
        // methods may change meanwhile.
        stateMutable.update { current -> current.afterAutomaticCheck(result) }
        return result
    }

    private suspend fun checkDirectApk(context: Context): OtaCheck {
        val current = stateMutable.value
        // Refuses while a check or download runs, but a ready or error state can be replaced.
        if (current.phase in setOf("checking", "downloading")) {
            return OtaCheck.Failed("Ya se está comprobando una actualización.")
        }
        // Resets the whole status, dropping any earlier release and message.
        stateMutable.value = OtaStatus(phase = "checking")
        val result = withContext(Dispatchers.IO) {
            val target = updateApk(context)
            target.parentFile?.mkdirs()
            // Bytes go to a separate pending file, so the ready APK is replaced only after every
            // check passes.
            val temporary = File(target.parentFile, "xtv-update-pending.apk")
            var connection: HttpURLConnection? = null
            try {
                // The timestamp query makes each request URL unique and, together with the
                // no-cache headers, keeps a cached copy from being served.
                val url = URL("https://panel.ota-vendor.example/downloads/XTV-TV-V1.apk?xtv_check=${System.currentTimeMillis()}")
                // This is the stdlib precondition, not the check method above, and its message
                // becomes the Failed text.
                check(allowedDownload(url)) { "Origen no autorizado" }
                connection = (url.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 12_000
                    readTimeout = 35_000
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Pragma", "no-cache")
                }
                check(connection.responseCode == 200) { "Servidor no disponible (HTTP ${connection.responseCode})." }
                val declaredSize = connection.contentLengthLong
                // contentLengthLong is -1 when the length is unknown, which passes. Only a
                // declared zero or an oversized length fails.
                check(declaredSize <= MAX_APK_BYTES && declaredSize != 0L) { "El servidor no entregó un APK válido." }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastProgress = -1
                // Phase switches to downloading only after the response passes the status and
                // length checks.
                stateMutable.value = OtaStatus(phase = "downloading")
                connection.inputStream.use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // The count is checked before writing, so a stream without a declared
                            // length still stops past the limit.
                            check(downloaded <= MAX_APK_BYTES) { "APK demasiado grande." }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // With 65,536 of 131,072 bytes read, 6,553,600 / 131,072 gives 50.
                            // With an unknown length, progress stays at 0.
                            val progress = if (declaredSize > 0) ((downloaded * 100L) / declaredSize).toInt().coerceIn(0, 100) else 0
                            // Publishes only when the percentage changes, not on every buffer.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                stateMutable.value = stateMutable.value.copy(percentage = progress)
                            }
                        }
                        // Forces the bytes to disk before PackageManager parses the file.
                        output.fd.sync()
                    }
                }
                // Requires at least one byte and, when a length was declared, exactly that many.
                check(downloaded != 0L && (declaredSize <= 0L || declaredSize == downloaded)) { "La descarga está incompleta." }
                // Signing data is requested so the certificates of both packages can be compared
                // below.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
                val downloadedInfo = context.packageManager.getPackageArchiveInfo(temporary.absolutePath, flags)
                    ?: error("El archivo descargado no es un APK.")
                val currentInfo = context.packageManager.getPackageInfo(context.packageName, flags)
                // longVersionCode exists from Android 9, and earlier releases use the int
                // versionCode.
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) currentInfo.longVersionCode else currentInfo.versionCode.toLong()
                val downloadedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloadedInfo.longVersionCode else downloadedInfo.versionCode.toLong()
                check(downloadedInfo.packageName == context.packageName) { "La APK del servidor no pertenece a XTV." }
                // An equal or older version is reported as Current, and finally deletes the
                // pending file.
                if (downloadedVersionCode > currentVersionCode) {
                    // The downloaded APK must be signed with the same certificates as the installed app.
                    val sameSigner = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On Android 9 and later, every certificate of the download must be one
                        // the installed package holds, and an empty list fails.
                        val downloadedSigners = downloadedInfo.signingInfo?.apkContentsSigners.orEmpty()
                        downloadedSigners.isNotEmpty() &&
                            downloadedSigners.all { certificate ->
                                context.packageManager.hasSigningCertificate(context.packageName, certificate.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                            }
                    } else {
                        @Suppress("DEPRECATION")
                        val currentSigners = currentInfo.signatures.orEmpty()
                        @Suppress("DEPRECATION")
                        val downloadedSigners = downloadedInfo.signatures.orEmpty()
                        // Earlier releases need the same number of signatures, with each installed
                        // one found byte-for-byte in the download.
                        currentSigners.isNotEmpty() && currentSigners.size == downloadedSigners.size &&
                            currentSigners.all { signer -> downloadedSigners.any { other -> signer.toByteArray().contentEquals(other.toByteArray()) } }
                    }
                    check(sameSigner) { "Esta APK usa una firma diferente. No se instalará." }
                    // A failed delete or rename ends as Failed, and finally still removes the
                    // pending file.
                    if (target.exists()) check(target.delete()) { "No se pudo reemplazar la descarga anterior." }
                    check(temporary.renameTo(target)) { "No se pudo preparar la nueva versión." }
                    // The digest covers exactly the bytes written, formatted as 64 lowercase hex
                    // characters.
                    val hash = digest.digest().joinToString("") { "%02x".format(it) }
                    OtaCheck.Available(
                        OtaRelease(
                            packageName = context.packageName,
                            versionCode = downloadedVersionCode,
                            versionName = downloadedInfo.versionName ?: downloadedVersionCode.toString(),
                            apkUrl = "https://panel.ota-vendor.example/downloads/XTV-TV-V1.apk",
                            sha256 = hash,
                            sizeBytes = downloaded,
                            notes = "Actualización oficial descargada y verificada. Android solicitará confirmar la instalación.",
                            mandatory = false
                        )
                    )
                } else OtaCheck.Current
            } catch (error: Exception) {
                // Messages are cut to 180 characters, and an exception without a message gets the
                // generic text.
                OtaCheck.Failed(error.message?.take(180) ?: "No se pudo descargar o verificar la actualización.")
            } finally {
                connection?.disconnect()
                // After a successful rename the pending file no longer exists, so this removes
                // only rejected or failed downloads.
                if (temporary.exists()) temporary.delete()
            }
        }
        // Current also deletes any previously ready APK, so install cannot open a stale file.
        when (result) {
            is OtaCheck.Available -> stateMutable.value = OtaStatus(release = result.release, showDialog = true, phase = "ready", percentage = 100)
            is OtaCheck.Current -> { updateApk(context).delete(); stateMutable.value = OtaStatus() }
            is OtaCheck.Failed -> stateMutable.value = OtaStatus(error = result.message)
        }
        return result
    }

    fun dismiss() {
        val current = stateMutable.value
        // Hides the prompt only when nothing is downloading and the release is not mandatory. A
        // null release counts as not mandatory.
        if (current.phase != "downloading" && current.release?.mandatory != true) stateMutable.value = current.copy(showDialog = false)
    }
    /**
     * Single cache path written by both download paths and read by install and the permission
     * methods.
     */
    internal fun updateApk(context: Context) = File(File(context.cacheDir, "ota"), "xtv-update.apk")

    suspend fun download(context: Context) {
        // Needs a release from an earlier check. Without one, or mid-download, it returns
        // silently.
        val release = stateMutable.value.release ?: return
        if (stateMutable.value.phase == "downloading") return
        stateMutable.value = stateMutable.value.copy(phase = "downloading", percentage = 0, error = null)
        try {
            withContext(Dispatchers.IO) {
                val target = updateApk(context)
                target.parentFile?.mkdirs()
                val temporary = File(target.parentFile, "xtv-update.part")
                val connection = (URL(release.apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 30_000; instanceFollowRedirects = false
                }
                try {
                    // An unknown length (-1) is accepted; otherwise it must equal the manifest
                    // size. The connection URL is checked again with allowedDownload.
                    check(connection.responseCode == 200 && allowedDownload(connection.url) && (connection.contentLengthLong < 0 || connection.contentLengthLong == release.sizeBytes)) { "Archivo OTA inesperado" }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var downloaded = 0L
                    connection.inputStream.use { input ->
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                downloaded += read
                                // Reading past the manifest size aborts at once.
                                check(downloaded <= release.sizeBytes && downloaded <= MAX_APK_BYTES) { "Tamaño de APK inválido" }
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                                // sizeBytes is at least 1 on both check paths, so the division is
                                // defined. Every buffer publishes a new state.
                                val progress = ((downloaded * 100) / release.sizeBytes).toInt().coerceIn(0, 100)
                                stateMutable.value = stateMutable.value.copy(percentage = progress)
                            }
                            output.fd.sync()
                        }
                    }
                    val hash = digest.digest().joinToString("") { "%02x".format(it) }
                    // Both sides are lowercase hex, so plain string equality decides the SHA-256
                    // match.
                    check(downloaded == release.sizeBytes && hash == release.sha256) { "SHA-256 de la APK no coincide" }
                    val info = context.packageManager.getPackageArchiveInfo(temporary.absolutePath, 0) ?: error("APK no reconocida")
                    val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                    // The archive must carry this package name and exactly the promised version
                    // code.
                    check(info.packageName == context.packageName && archiveVersionCode == release.versionCode) { "Paquete o versión APK no coinciden" }
                    if (target.exists()) check(target.delete()) { "Archivo previo bloqueado" }
                    check(temporary.renameTo(target)) { "No se pudo preparar el APK" }
                } finally { connection.disconnect(); if (temporary.exists()) temporary.delete() }
            }
            // Phase becomes ready only once the file sits at updateApk.
            stateMutable.value = stateMutable.value.copy(phase = "ready", percentage = 100)
        } catch (error: Exception) {
            // The release is kept and phase becomes error, so download can be called again.
            stateMutable.value = stateMutable.value.copy(phase = "error", error = "No se completó la descarga o verificación. Puedes reintentar.")
        }
    }

    fun install(context: Context) {
        val target = updateApk(context)
        // Nothing happens unless the file exists and phase is ready.
        if (!target.isFile || stateMutable.value.phase != "ready") return
        val canRequestInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only decides the message, since the installer is opened either way.
            runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
        } else true
        try {
            // The authority must match a FileProvider declared by the app. Otherwise getUriForFile
            // throws and the catch reports the failure.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.ota.provider", target)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the installer read
                // the content URI.
                clipData = ClipData.newUri(context.contentResolver, "XTV Update", uri)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            awaitingInstallerPermission = false
            context.startActivity(intent)
            // Without the install grant the installer still opens, but a hint is shown as an
            // error.
            stateMutable.value = stateMutable.value.copy(error = if (canRequestInstall) null else "Si Android bloquea el instalador, revisa el permiso de XTV. La APK ya está descargada y verificada.", installerPermissionHelp = !canRequestInstall)
        } catch (error: Exception) {
            stateMutable.value = stateMutable.value.copy(error = "Android no pudo abrir el instalador. Revisa el permiso de XTV e inténtalo de nuevo.", installerPermissionHelp = true)
        }
    }
}

/*
 * Decides when an automatic update check may surface a release, and draws the update dialog from
 * the shared XtvOtaCenter state. The dialog reads one state flow and redraws on each change; its
 * buttons call back into XtvOtaCenter to download, install, dismiss or recheck the installer
 * permission. The phase string moves the dialog between offering, downloading and installing.
 */
// An automatic check must not interrupt a check, download or pending install.
fun mayCheckAutomaticOta(phase: String): Boolean =
    phase !in setOf("checking", "downloading", "ready")

/**
 * Adopts the result only when it is Available and no check, download or install is pending. For
 * example, a new release found while the phase is "downloading" leaves this status unchanged.
 * Otherwise it makes a fresh status for the release with phase "available" and true as the second
 * argument.
 */
fun OtaStatus.afterAutomaticCheck(result: OtaCheck): OtaStatus =
    if (result is OtaCheck.Available && mayCheckAutomaticOta(phase)) {
        OtaStatus(result.release, true, "available")
    } else {
        this
    }

@Composable
fun XtvOtaPrompt() {
    val status by XtvOtaCenter.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Nothing is drawn until a release is known and the dialog is flagged to show.
    val release = status.release ?: return
    if (!status.showDialog) return
    val mandatory = release.mandatory
    // A mandatory release turns off dismissal by back press and outside tap, and onDismissRequest
    // ignores it, so the dialog cannot be closed.
    Dialog(onDismissRequest = { if (!mandatory) XtvOtaCenter.dismiss() }, properties = DialogProperties(!mandatory, !mandatory, false)) {
        Column(
            Modifier.widthIn(max = 560.dp).cinemaSurface(20.dp, elevated = true).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The mark is told whether a download is running.
                XtvLoadingMark(Modifier.height(48.dp), status.phase == "downloading")
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        if (mandatory) "ACTUALIZACIÓN CRÍTICA REQUERIDA" else "ACTUALIZACIÓN XTV",
                        color = if (mandatory) Color(0xFFFF5252) else XtvPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("XTV RC${release.versionCode}", color = XtvTextPrimary, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                }
            }
            if (mandatory) {
                Text(
                    "Para continuar disfrutando de XTV, es indispensable instalar esta versión. No podrás utilizar la app sin actualizar.",
                    color = XtvTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Notes are cut to 600 characters so long text cannot stretch the dialog.
            Text(release.notes.take(600), color = XtvTextSecondary, fontSize = 14.sp)
            if (status.phase == "downloading") {
                Text("Descargando y verificando: ${status.percentage}%", color = XtvTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            status.error?.let { Text(it, color = Color(0xFFFF5252), fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // One button does two jobs: install once the phase is "ready", otherwise start the
                // download in this composition's scope. It is disabled while downloading, so a
                // second download cannot start.
                XtvButton(onClick = {
                    if (status.phase == "ready") XtvOtaCenter.install(context) else scope.launch { XtvOtaCenter.download(context) }
                }, modifier = Modifier.focusRequester(focus), enabled = status.phase != "downloading") {
                    Text(
                        when (status.phase) {
                            "ready" -> "Instalar actualización ahora"
                            "downloading" -> "Descargando (${status.percentage}%)…"
                            else -> "Actualizar ahora"
                        }
                    )
                }
                // While downloading there is no way out. Otherwise an optional update can be
                // postponed and a mandatory one can only be exited.
                if (!mandatory && status.phase != "downloading") XtvButton(onClick = { XtvOtaCenter.dismiss() }) { Text("Recordar más tarde") }
                // If the context is not an Activity, the exit button does nothing.
                if (mandatory && status.phase != "downloading") XtvButton(onClick = { (context as? Activity)?.finishAffinity() }) { Text("Salir de XTV") }
            }
            // Shown only when installing is blocked by the "unknown apps" permission, so the user
            // can ask for the check to be run again.
            if (status.phase == "ready" && status.installerPermissionHelp) {
                XtvButton(onClick = { XtvOtaCenter.reviewInstallerPermission(context) }) {
                    Text("Ya habilité “Instalar apps desconocidas”")
                }
            }
        }
        // Runs again on each phase change and moves focus to the main button, but skips the
        // download phase, when that button is disabled.
        LaunchedEffect(status.phase) { if (status.phase != "downloading") focus.requestFocus() }
    }
}
