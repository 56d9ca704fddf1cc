/*
 * MainActivity is the single Compose host that picks among a boot screen, the sign-in flow, a
 * connection/profile gate and the main shell, driven by a tri-state session flag plus
 * profile-readiness flags. While the activity is started it also runs coroutines tied to its
 * lifecycle: the handoff receiver, VOD catalog prewarming and a 30-second retry loop for pending
 * continuity uploads. Over every screen it layers a suspended-playback banner, a debug overlay and
 * a PIN prompt for handoffs sent from a phone. When fullscreen playback is interrupted, the player
 * return context is saved into the instance-state bundle, tagged with a session scope, and
 * restored only for the same session.
 */
package com.dortanor.xtv.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dortanor.xtv.BuildConfig
import com.dortanor.xtv.data.profiles.ContinuityRepository
import com.dortanor.xtv.data.profiles.HandoffReceiver
import com.dortanor.xtv.data.profiles.ProfileError
import com.dortanor.xtv.data.profiles.ProfileSwitchBus
import com.dortanor.xtv.data.profiles.ProfilesRepository
import com.dortanor.xtv.data.profiles.ReactionsRepository
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.repository.AuthRepository
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.ProviderConnectionRepository
import com.dortanor.xtv.data.reminders.EventReminders
import com.dortanor.xtv.data.security.SecureTokenStore
import com.dortanor.xtv.domain.DeviceIdentity
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.components.LocalReactions
import com.dortanor.xtv.ui.player.PlayerLifecycleBinding
import com.dortanor.xtv.ui.player.PlayerResumeEnvelope
import com.dortanor.xtv.ui.player.decodePlayerResume
import com.dortanor.xtv.ui.player.encodePlayerResume
import com.dortanor.xtv.ui.player.mayRestorePlayer
import com.dortanor.xtv.ui.player.playerResumeScope
import com.dortanor.xtv.ui.profiles.ProfilePinDialog
import com.dortanor.xtv.ui.profiles.ProfileSelectionScreen
import com.dortanor.xtv.ui.theme.XtvTvTheme
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Hilt fills these fields by the time super.onCreate returns, so nothing here may read them
 * earlier.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var continuityRepository: ContinuityRepository
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var contentRepository: ContentRepository
    @Inject lateinit var playbackCoordinator: PlaybackCoordinator
    @Inject lateinit var profilesRepository: ProfilesRepository
    @Inject lateinit var reactionsRepository: ReactionsRepository
    @Inject lateinit var secureTokenStore: SecureTokenStore
    @Inject lateinit var networkFactory: NetworkFactory
    @Inject lateinit var handoffReceiver: HandoffReceiver
    @Inject lateinit var providerConnection: ProviderConnectionRepository
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: content draws behind the system bars, so the composables must handle
        // insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        lifecycle.addObserver(PlayerLifecycleBinding(window, playbackCoordinator, lifecycleScope))
        lifecycleScope.launch {
            // This collector is not gated by repeatOnLifecycle, so it mirrors the active profile
            // name (null when none) into EventReminders for the whole activity lifetime.
            profilesRepository.activeProfile.collect { profile ->
                EventReminders.setActiveProfileName(applicationContext, profile?.name)
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
                // Restarted each time the activity reaches STARTED and cancelled on stop; the
                // lambda lets the receiver ask on demand whether a stored session exists.
                handoffReceiver.run { authRepository.hasStoredSession() }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
                // Prewarm runs only with a stored session and any failure is ignored, but
                // CancellationException is rethrown so repeatOnLifecycle can still cancel the
                // block on stop.
                if (authRepository.hasStoredSession()) {
                    try {
                        contentRepository.prewarmVodCatalog()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
                // Retry pending continuity uploads every 30 seconds while started.
                while (true) {
                    // The first check runs as soon as the activity starts; the flush is skipped
                    // when nothing is queued or no one is signed in, and the 30-second wait
                    // follows either way.
                    if (continuityRepository.pendingCount() > 0 && authRepository.hasStoredSession()) {
                        try {
                            continuityRepository.flushPending()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                        }
                    } 
                    // delay is the loop's cancellation point, which is how the infinite loop ends
                    // when the lifecycle drops below STARTED.
                    kotlinx.coroutines.delay(30_000)
                }
            }
        }
        // Null on a fresh launch; the value is only a candidate until the session check below
        // accepts it.
        val restoredReturnContext = savedInstanceState?.getString(PLAYER_RETURN_KEY)?.let(::decodePlayerResume)
        setContent {
            // Tri-state: null means not yet checked (boot screen), false means the sign-in flow,
            // true means signed in.
            var hasStoredSession by remember { mutableStateOf<Boolean?>(null) }
            var restoredPlayerReturnContext by remember { mutableStateOf<PlayerResumeEnvelope?>(null) }
            val playbackState by playbackCoordinator.playbackState.collectAsState()
            var profileReady by remember { mutableStateOf(false) }
            var awaitingProfileSelection by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                val sessionState = authRepository.sessionState()
                // The saved context survives only if its scope digest equals the digest of the
                // current refresh token (the access token when there is no refresh token) and it
                // still has a playable target, so one account's player state is never reopened
                // under another.
                restoredPlayerReturnContext = restoredReturnContext?.takeIf {
                    mayRestorePlayer(
                        it,
                        playerResumeScope(sessionState.refreshToken ?: sessionState.accessToken),
                        playbackActive = playbackCoordinator.playbackState.value.isPlaying,
                    )
                }
                hasStoredSession = authRepository.hasStoredSession()
            }
            LaunchedEffect(hasStoredSession) {
                // Reruns whenever hasStoredSession changes; readiness is read from the repository
                // only when signed in, and any pending profile-selection request is dropped.
                profileReady = if (hasStoredSession == true) authRepository.isProfileReady() else false
                awaitingProfileSelection = false
            }
            LaunchedEffect(hasStoredSession) {
                if (hasStoredSession == true) {
                    // Watch settings are synced once per transition into the signed-in state.
                    providerConnection.check()
                }
            }
            // Keyed on both values: losing the session turns background audio off, and with a
            // session, each switch into FULLSCREEN prewarms the stream runtime, with failures
            // swallowed by runCatching.
            LaunchedEffect(hasStoredSession, playbackState.mode) {
                if (hasStoredSession != true) {
                    playbackCoordinator.disableBackgroundAudio()
                } else {
                    playbackCoordinator.enableBackgroundAudio()
                    if (playbackState.mode == PlaybackMode.FULLSCREEN) {
                        runCatching { contentRepository.prewarmStreamRuntime() }
                    }
                }
            }
            LaunchedEffect(Unit) {
                ProfileSwitchBus.requests.collect {
                    // Switch requests are ignored unless signed in; honouring one hides the shell
                    // and shows ProfileSelectionScreen through the gate below.
                    if (hasStoredSession == true) {
                        awaitingProfileSelection = true
                    }
                }
            }
            LaunchedEffect(Unit) {
                // On expiry the activity is replaced by AuthActivity instead of falling back to
                // the in-place AuthFlow.
                networkFactory.sessionExpired.collect { expired ->
                    if (expired) backToAuth()
                }
            }
            XtvTvTheme {
                CompositionLocalProvider(LocalReactions provides reactionsRepository) {
                    // For example, on first composition hasStoredSession is still null, so
                    // BootScreen shows until the first LaunchedEffect finishes.
                    when (hasStoredSession) {
                        null -> BootScreen()
                        false -> AuthFlow(onAuthenticated = {
                            hasStoredSession = true
                            profileReady = false
                            awaitingProfileSelection = false
                        })
                        true -> {
                            if (profileReady && !awaitingProfileSelection) {
                                // Fixed per build: every channel other than "release" gets
                                // ModernMainShell, so within one build the AnimatedContent target
                                // never changes.
                                val modernShell = BuildConfig.APP_CHANNEL != "release"
                                AnimatedContent(
                                    targetState = modernShell,
                                    label = "xtv-main-shell",
                                    transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(220)) },
                                ) { useModern ->
                                    if (useModern) {
                                        // Both shells receive the same return-context callbacks,
                                        // so whatever the shell saves or clears is held by this
                                        // activity's state; onRequireAuth resets all three flags
                                        // and shows AuthFlow in place.
                                        ModernMainShell(
                                            contentRepository = contentRepository,
                                            watchSettings = providerConnection.state,
                                            onRequireAuth = {
                                                hasStoredSession = false
                                                profileReady = false
                                                awaitingProfileSelection = false
                                            },
                                            restoredPlayerReturnContext = restoredPlayerReturnContext,
                                            onPlayerReturnContextSaved = { restoredPlayerReturnContext = it },
                                            onPlayerReturnContextCleared = { restoredPlayerReturnContext = null },
                                        )
                                    } else {
                                    MainShell(
                                        contentRepository = contentRepository,
                                        playbackCoordinator = playbackCoordinator,
                                        profilesRepository = profilesRepository,
                                        watchSettings = providerConnection.state,
                                        onRequireAuth = {
                                            hasStoredSession = false
                                            profileReady = false
                                            awaitingProfileSelection = false
                                        },
                                        restoredPlayerReturnContext = restoredPlayerReturnContext,
                                        onPlayerReturnContextSaved = { restoredPlayerReturnContext = it },
                                        onPlayerReturnContextCleared = { restoredPlayerReturnContext = null }
                                    )
                                    }
                                }
                            } else {
                                // Reached when the profile is not ready or a switch was requested;
                                // the flag chooses between profile selection and the provider
                                // connection center.
                                AnimatedContent(
                                    targetState = awaitingProfileSelection,
                                    label = "xtv-profile-gate",
                                    transitionSpec = {
                                        fadeIn(tween(300)) togetherWith fadeOut(tween(220))
                                    },
                                ) { targetAwaitingSelect ->
                                    if (targetAwaitingSelect) {
                                        // On auth expiry the session is cleared in a separate
                                        // coroutine while backToAuth leaves at once.
                                        ProfileSelectionScreen(
                                            repository = profilesRepository,
                                            onAuthExpired = {
                                                lifecycleScope.launch { authRepository.logout() }
                                                backToAuth()
                                            },
                                            onProfileReady = {
                                                profileReady = true
                                                awaitingProfileSelection = false
                                            },
                                        )
                                    } else {
                                        ConnectionCenterFlow(
                                            authRepository = authRepository,
                                            providerConnection = providerConnection,
                                            contentRepository = contentRepository,
                                            onConnected = {
                                                lifecycleScope.launch {
                                                    // Readiness is checked again after connecting; if it
                                                    // is still false the gate stays on this screen.
                                                    profileReady = authRepository.isProfileReady()
                                                }
                                            },
                                            onSignOut = {
                                                lifecycleScope.launch {
                                                    // The session is cleared before the flags flip, so
                                                    // AuthFlow only appears once the stored session is
                                                    // gone.
                                                    authRepository.logout()
                                                    hasStoredSession = false
                                                    profileReady = false
                                                    awaitingProfileSelection = false
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Drawn after the routed screen, so the banner sits on top of whichever screen
                    // is showing.
                    if (playbackState.mode == PlaybackMode.SUSPENDED) {
                        SuspendedPlaybackBanner(
                            state = playbackState,
                            onResume = { playbackCoordinator.resumeFromSuspended() },
                            onDismiss = { playbackCoordinator.dismiss() }
                        )
                    }
                    if (BuildConfig.DEBUG) DebugPerformanceOverlay(playbackCoordinator)
                    // Always composed; it emits nothing while no handoff is pending.
                    HandoffPinPrompt()
                    // Over every screen, as in AuthActivity: the release found by the check at
                    // start or by Ajustes' manual check, its download and its installer.
                    com.dortanor.xtv.ui.updates.XtvOtaPrompt()
                }
            }
        }
    }

    @Composable
    private fun HandoffPinPrompt() {
        // Outlives the dialog: confirmPending clears pending before it plays and acks.
        val scope = rememberCoroutineScope()
        // An early return with no pending handoff means no dialog is composed.
        val handoff = handoffReceiver.pending.collectAsState().value ?: return
        // Keyed on the intent id so that a new handoff starts with a fresh verifying flag and no
        // error.
        var verifying by remember(handoff.intent.id) { mutableStateOf(false) }
        var error by remember(handoff.intent.id) { mutableStateOf<String?>(null) }
        ProfilePinDialog(
            profileName = handoff.profile.name,
            errorMessage = error,
            isLoading = verifying,
            subtitle = "Enviaste contenido desde tu móvil. Escribe el PIN para continuar con este perfil.",
            onConfirm = { pin ->
                scope.launch {
                    verifying = true
                    error = null
                    // A null result means success: the error clears, and any other ProfileError
                    // falls back to a generic message.
                    val result = handoffReceiver.confirmPending(pin)
                    verifying = false
                    error = when (result) {
                        null -> null
                        ProfileError.PIN_INCORRECT -> "PIN incorrecto. Intenta de nuevo."
                        ProfileError.LOCKED -> "Demasiados intentos. Perfil bloqueado."
                        else -> "No se pudo verificar el PIN."
                    }
                }
            },
            onDismiss = { handoffReceiver.dismissPending() },
        )
    }

    /**
     * In-place sign-in: the same device-code pairing screen as AuthActivity, which polls only while
     * this activity is started.
     */
    @Composable
    private fun AuthFlow(onAuthenticated: () -> Unit) {
        val identity = remember { DeviceIdentity(this) }
        var foreground by remember { mutableStateOf(true) }
        DisposableEffect(Unit) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> foreground = true
                    Lifecycle.Event.ON_STOP -> foreground = false
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        DeviceCodeScreen(
            authRepository = authRepository,
            identity = identity,
            foreground = foreground,
            onLinked = onAuthenticated,
        )
    }

    override fun onStart() {
        super.onStart()
        // Lets the OTA update center attach to this activity each time it becomes visible.
        com.dortanor.xtv.ui.updates.XtvOtaCenter.onActivityStarted(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so an update flow waiting on a permission grant can carry on.
        com.dortanor.xtv.ui.updates.XtvOtaCenter.resumeAfterPermission(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val state = playbackCoordinator.playbackState.value
        // Only fullscreen playback is saved; other modes leave the bundle without a return
        // context.
        if (state.mode == PlaybackMode.FULLSCREEN) {
            // captureReturnContext runs first, and returnContext.value is read after it.
            playbackCoordinator.captureReturnContext()
            val sessionState = secureTokenStore.snapshot()
            // The scope is built from the refresh token, falling back to the access token; when
            // signed out, or with no context, nothing is written.
            val sessionScope = playerResumeScope(sessionState?.refreshToken ?: sessionState?.accessToken)
            val context = playbackCoordinator.returnContext.value
            if (sessionScope != null && context != null) {
                outState.putString(
                    PLAYER_RETURN_KEY,
                    encodePlayerResume(
                        PlayerResumeEnvelope(
                            scopeDigest = sessionScope,
                            context = context,
                            domain = state.domain.name,
                            title = state.title ?: "Contenido",
                            subtitle = state.subtitle,
                        ),
                    ),
                )
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // isChangingConfigurations lets the OTA center tell a rotation or other recreation apart
        // from a real stop; playback pauses on every stop either way.
        com.dortanor.xtv.ui.updates.XtvOtaCenter.onActivityStopped(isChangingConfigurations)
        playbackCoordinator.pauseForBackground()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release happens only when the activity is finishing, so a destroy caused by a
        // configuration change keeps the coordinator's player.
        if (isFinishing) playbackCoordinator.release()
    }

    /**
     * Shared exit for session expiry: AuthActivity starts first, then this activity finishes so
     * Back cannot return to it.
     */
    private fun backToAuth() {
        startActivity(
            Intent(this, AuthActivity::class.java)
        )
        finish()
    }

}

/**
 * Bundle key under which onSaveInstanceState writes the encoded envelope and onCreate reads it
 * back.
 */
private const val PLAYER_RETURN_KEY = "xtv.player.return"
