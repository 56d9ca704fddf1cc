/*
 * Decides when an automatic update check may surface a release, and draws the update dialog from
 * the shared XtvOtaCenter state. The dialog reads one state flow and redraws on each change; its
 * buttons call back into XtvOtaCenter to download, install, dismiss or recheck the installer
 * permission. The phase string moves the dialog between offering, downloading and installing.
 */
package com.dortanor.xtv.ui.updates

import android.app.Activity
import android.content.Context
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
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvLoadingMark
import com.dortanor.xtv.ui.theme.cinemaSurface
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import kotlinx.coroutines.launch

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
