/*
 * Decides whether the device goes straight to MainActivity or stays on the device-code pairing
 * screen, based on whether authRepository has a stored session. A mandatory OTA update blocks both
 * paths. Compose state holds the session lookup result and whether the activity is started.
 * Lifecycle callbacks pass activity events on to XtvOtaCenter. Every route to content runs through
 * goToContent, which refuses to leave while a mandatory update dialog is up.
 */
package com.dortanor.xtv.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.dortanor.xtv.data.repository.AuthRepository
import com.dortanor.xtv.domain.DeviceIdentity
import com.dortanor.xtv.ui.components.XtvBrandLoading
import com.dortanor.xtv.ui.theme.XtvTvTheme
import com.dortanor.xtv.ui.updates.XtvOtaCenter
import com.dortanor.xtv.ui.updates.XtvOtaPrompt
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AuthActivity : ComponentActivity() {

    @Inject
    lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lays content out edge to edge, behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val identity = DeviceIdentity(this)
        // Read once here, so a later force_pairing extra delivered through onNewIntent does not
        // change this composition.
        val forcePairing = intent.getBooleanExtra("force_pairing", false)

        setContent {
            XtvTvTheme {
                // Null means the session lookup has not finished yet, which shows the loading
                // branch.
                val hasSession = remember { mutableStateOf<Boolean?>(null) }
                // Set false on ON_STOP and true on ON_START, then passed to DeviceCodeScreen as
                // isScreenResumed.
                val lifecycleResumed = remember { mutableStateOf(true) }
                DisposableEffect(Unit) {
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_START -> lifecycleResumed.value = true
                            Lifecycle.Event.ON_STOP -> lifecycleResumed.value = false
                            else -> Unit
                        }
                    }
                    lifecycle.addObserver(observer)
                    // Removing the observer when the effect leaves composition stops lifecycle
                    // events from reaching this state after disposal.
                    onDispose { lifecycle.removeObserver(observer) }
                }
                LaunchedEffect(Unit) {
                    // Runs once per composition, so a session saved later is not seen by this
                    // branch.
                    hasSession.value = authRepository.hasStoredSession()
                }

                val mandatoryOta = XtvOtaCenter.state.collectAsState()
                val mandatoryWatch = mandatoryOta.value
                // Blocks only when the release is mandatory and its dialog is showing. A mandatory
                // release with the dialog hidden does not block.
                val mustBlockForUpdate =
                    mandatoryWatch.release?.mandatory == true && mandatoryWatch.showDialog

                // Branch order sets priority: the update block first, then loading, then the
                // stored-session decision.
                when {
                    mustBlockForUpdate ->
                        XtvBrandLoading(message = "Actualización requerida…")
                    hasSession.value == null ->
                        XtvBrandLoading(message = "Preparando vinculación…")
                    hasSession.value == true -> {
                        // When shouldEnterContent rejects the stored session for this forcePairing
                        // value, pairing is shown even though a session exists.
                        if (shouldEnterContent(true, forcePairing)) {
                            // Keyed on Unit, so navigation is tried once and not on every
                            // recomposition.
                            LaunchedEffect(Unit) { goToContent() }
                        } else {
                            DeviceCodeScreen(
                                authRepository = authRepository,
                                identity = identity,
                                isScreenResumed = lifecycleResumed.value,
                                onAuthenticated = { goToContent() },
                            )
                        }
                    }
                    else ->
                        DeviceCodeScreen(
                            authRepository = authRepository,
                            identity = identity,
                            isScreenResumed = lifecycleResumed.value,
                            onAuthenticated = { goToContent() },
                        )
                }
                // Composed after whichever branch is active, so the prompt is present on every
                // screen.
                XtvOtaPrompt()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        XtvOtaCenter.onActivityStarted(this)
    }

    override fun onResume() {
        super.onResume()
        XtvOtaCenter.resumeAfterPermission(this)
    }

    override fun onStop() {
        // Passing isChangingConfigurations lets XtvOtaCenter tell a rotation apart from a real
        // stop.
        XtvOtaCenter.onActivityStopped(isChangingConfigurations)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A forced pairing request keeps the user on the current screen.
        if (intent.getBooleanExtra("force_pairing", false)) return
        lifecycleScope.launch {
            // The lookup runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // first.
            if (authRepository.hasStoredSession()) goToContent()
        }
    }

    private fun goToContent() {
        // Stops a second navigation when several paths call goToContent.
        if (isFinishing) return
        val ota = XtvOtaCenter.state.value
        // Reads the current OTA value directly, because this is also called from non-Compose code
        // such as onNewIntent.
        if (ota.release?.mandatory == true && ota.showDialog) return // bloquear hasta aplicar update
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        // Finishing removes this screen, so Back from MainActivity does not return to pairing.
        finish()
    }
}
