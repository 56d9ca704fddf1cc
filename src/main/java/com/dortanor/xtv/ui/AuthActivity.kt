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
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.tv.material3.Text
import com.dortanor.xtv.data.repository.AuthRepository
import com.dortanor.xtv.data.repository.PairingExpiredException
import com.dortanor.xtv.domain.DeviceIdentity
import com.dortanor.xtv.domain.formatDeviceCode
import com.dortanor.xtv.ui.components.QrCodeView
import com.dortanor.xtv.ui.components.XtvBrandLoading
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvLoadingMark
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvError
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTvTheme
import com.dortanor.xtv.ui.updates.XtvOtaCenter
import com.dortanor.xtv.ui.updates.XtvOtaPrompt
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class AuthActivity : Hilt_AuthActivity() {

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
                // foreground.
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
                                foreground = lifecycleResumed.value,
                                onLinked = { goToContent() },
                            )
                        }
                    }
                    else ->
                        DeviceCodeScreen(
                            authRepository = authRepository,
                            identity = identity,
                            foreground = lifecycleResumed.value,
                            onLinked = { goToContent() },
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

/*
 * Runs the TV device-pairing screen: it asks the auth repository for a device code, shows it as a
 * QR card and readable code, polls until a phone approves it, and renews it on request or when it
 * is about to expire. DeviceCodeScreen holds all the state and runs four effects: code request,
 * polling, countdown and focus. The countdown effect restarts the request effect by bumping
 * requestSeq. The private composables only render what they receive and report the button press
 * back through onNewCode. shouldEnterContent is a separate gate on whether content may be entered.
 */
@Composable
fun DeviceCodeScreen(
    authRepository: AuthRepository,
    identity: DeviceIdentity,
    foreground: Boolean,
    onLinked: () -> Unit,
) {
    // Starts in Loading, so the request effect's first run treats itself as a first load rather
    // than a silent renewal.
    var state by remember { mutableStateOf<PairState>(PairState.Loading) }
    // Only ever incremented; each increment relaunches the request effect keyed on it, so the
    // number itself carries no meaning.
    var requestSeq by remember { mutableIntStateOf(0) }
    // Starts true so the polling and countdown effects do nothing until the first request
    // finishes, and the button stays disabled meanwhile.
    var isRequesting by remember { mutableStateOf(true) }
    var pairingNotice by remember { mutableStateOf<String?>(null) }
    var linked by remember { mutableStateOf(false) }
    var displayedSeconds by remember { mutableStateOf<Long?>(null) }
    // Uses the elapsedRealtime timebase, which is never negative, so starting at -60 000 lets the
    // first auto-renewal pass the 10 s spacing check. At boot-time 5 000 ms, for example, 5 000 -
    // (-60 000) = 65 000 > 10 000.
    var lastAutoRenewAt by remember { mutableLongStateOf(-60_000L) }
    val requestFocus = remember { FocusRequester() }

    // génération / renouvellement silencieux : la dernière result reste visible pendant la demande
    LaunchedEffect(requestSeq) {
        // Captured before state is touched. A non-null value means a code is already on screen, so
        // it stays visible during the request and a failure only sets a notice.
        val current = state as? PairState.Showing
        isRequesting = true
        pairingNotice = null
        if (current == null) state = PairState.Loading
        try {
            val ticket = authRepository.getDeviceCode(identity.installationId())
            // A ticket lacking a code or pairing id replaces the screen with an error, even when
            // an older valid code was showing.
            if (ticket.code.isNotBlank() && ticket.pairingId.isNotBlank()) {
                state = PairState.Showing(
                    ticket = ticket,
                    initialSeconds = pairingSecondsLeft(
                        pairingExpiryMillis(ticket.expiresAt),
                        System.currentTimeMillis(),
                    ),
                )
            } else {
                state = PairState.Error("No pudimos obtener un código válido del servidor.")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops when requestSeq changes or the
            // screen leaves composition. Swallowing it would leave isRequesting and the notice in
            // a stale state.
            if (e is CancellationException) throw e
            if (current == null) {
                state = PairState.Error("No pudimos comprobar la vinculación. Revisa tu conexión e inténtalo nuevamente.")
            } else {
                pairingNotice = "No se confirmó un nuevo código. El anterior podría haber caducado; intenta de nuevo."
            }
        } finally {
            // Runs on success, failure and cancellation alike. This change of key restarts the
            // polling and countdown effects with the new state.
            isRequesting = false
        }
    }

    // polling par pairingId tous les pollIntervalSeconds
    LaunchedEffect(state, isRequesting, foreground, linked) {
        // Polling only runs for a shown code, while no request is in flight, the screen is in the
        // foreground and nothing is linked yet. Any change to these keys cancels the loop and
        // reevaluates them.
        val ticket = (state as? PairState.Showing)?.ticket ?: return@LaunchedEffect
        if (isRequesting || !foreground || linked) return@LaunchedEffect
        while (true) {
            // The wait comes before the first poll, so a new ticket is never polled the moment it
            // appears.
            delay(pairingPollDelayMillis(ticket.pollIntervalSeconds))
            try {
                if (authRepository.pollForToken(ticket.code, ticket.pairingId)) {
                    // The linked check makes onLinked fire at most once, even if a restarted loop
                    // sees another success.
                    if (!linked) { linked = true; onLinked() }
                    return@LaunchedEffect
                }
                // A poll that succeeds without linking clears any earlier connection notice.
                pairingNotice = null
            } catch (e: PairingExpiredException) {
                // Moving to Error stops this loop and the countdown. The request effect is not
                // rerun; a new code comes only from the button.
                state = PairState.Error("Este código caducó. Genera uno nuevo para continuar.")
                return@LaunchedEffect
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Other failures keep the loop going at the same interval and only show a notice.
                pairingNotice = "Conexión intermitente. Seguimos intentando comprobar tu código."
            }
        }
    }

    // cuenta regresiva : delta monotónico, régénération automatique en fin de vie
    LaunchedEffect(state, isRequesting, foreground, linked) {
        // Without a shown code there is no countdown, so the chip is hidden.
        val showing = state as? PairState.Showing ?: run { displayedSeconds = null; return@LaunchedEffect }
        while (true) {
            // Elapsed time is measured from the ticket's receivedAtElapsed on the monotonic clock,
            // so wall-clock changes on the TV do not shift the countdown.
            val elapsed = SystemClock.elapsedRealtime() - showing.receivedAtElapsed
            val seconds = pairingRemainingSeconds(showing.initialSeconds, elapsed)
            // When the helper rejects initialSeconds, the value is still computed and used for
            // auto-renewal, but no chip is shown.
            displayedSeconds = if (pairingCountdownTrusted(showing.initialSeconds)) seconds else null
            val nowElapsed = SystemClock.elapsedRealtime()
            // Auto-renewal needs the same conditions as polling, plus the helper's verdict and at
            // least 10 s since the last automatic attempt. This keeps a failing or still-short
            // ticket from triggering a request every second.
            if (!isRequesting && foreground && !linked &&
                pairingShouldAutoRegenerate(showing.initialSeconds, seconds) &&
                nowElapsed - lastAutoRenewAt > 10_000L
            ) {
                lastAutoRenewAt = nowElapsed
                // Set here as well as in the request effect, so the recomposition triggered by the
                // key change already sees a request in flight and the polling loop stays idle.
                isRequesting = true
                // Breaking out is enough. The isRequesting change also restarts this effect, and
                // the new run waits for the fresh state.
                requestSeq++
                break
            }
            delay(1_000)
        }
    }

    // foco inicial/estable sobre el botón cuando ya no hay spinner
    LaunchedEffect(state) {
        // The button only exists outside Loading, so focus is requested only then.
        if (state !is PairState.Loading) {
            // The short delay lets the button compose and attach its FocusRequester first.
            // runCatching swallows any exception if it still is not attached.
            delay(100)
            runCatching { requestFocus.requestFocus() }
        }
    }

    // Ignores presses while a request is in flight or after linking, so one press never queues two
    // requests.
    val generateNewCode = {
        if (!isRequesting && !linked) {
            isRequesting = true
            requestSeq++
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(XtvBackground)
            .padding(horizontal = 40.dp, vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // At 820 dp or more of width the QR card and details sit side by side; otherwise they
        // stack in a scrolling column.
        if (maxWidth >= 820.dp) {
            // The QR side tracks the height minus 150 dp, clamped to 180–320 dp. For example, 540
            // dp of height gives 390 and is clamped to 320; 300 dp gives 150 and is raised to 180.
            // The card adds 44 dp for its 22 dp padding on each side.
            val qrSize = (maxHeight - 150.dp).coerceIn(180.dp, 320.dp)
            Column(
                modifier = Modifier.fillMaxWidth(0.94f),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                PairingHeader()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PairingQrCard(state, modifier = Modifier.width(qrSize + 44.dp))
                    PairingDetails(
                        state = state,
                        isRequesting = isRequesting,
                        pairingNotice = pairingNotice,
                        displayedSeconds = displayedSeconds,
                        requestFocus = requestFocus,
                        onNewCode = generateNewCode,
                        modifier = Modifier.weight(1f),
                        panoramic = true,
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 640.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The compact header drops the title text and shrinks the logo mark to save height
                // on narrow screens.
                PairingHeader(compact = true)
                PairingQrCard(state, modifier = Modifier.width(236.dp))
                PairingDetails(
                    state = state,
                    isRequesting = isRequesting,
                    pairingNotice = pairingNotice,
                    displayedSeconds = displayedSeconds,
                    requestFocus = requestFocus,
                    onNewCode = generateNewCode,
                    modifier = Modifier.fillMaxWidth(),
                    panoramic = false,
                )
            }
        }
    }
}

@Composable
private fun PairingHeader(compact: Boolean = false) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // animated = false keeps the mark still, unlike a loading spinner.
        XtvLoadingMark(modifier = Modifier.height(if (compact) 40.dp else 52.dp), animated = false)
        if (!compact) {
            Text(
                text = "Vincula esta pantalla a tu cuenta XTV",
                color = XtvTextSecondary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun PairingQrCard(
    state: PairState,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(XtvSurface, RoundedCornerShape(24.dp))
            .padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Loading and Error use a square placeholder of the same width, so the card keeps its size
        // when the QR appears or goes away.
        when (state) {
            is PairState.Showing -> {
                // The payload is built from both the code and the ticket's qrUrl, by a helper that
                // is not in this file.
                QrCodeView(
                    content = pairingQrPayload(state.ticket.code, state.ticket.qrUrl),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = "Escanéalo con tu móvil",
                    color = XtvTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            PairState.Loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(XtvSurfaceVariant, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "Generando QR…", color = XtvTextSecondary, fontSize = 17.sp)
                }
            }
            is PairState.Error -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(XtvSurfaceVariant, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "QR no disponible",
                        color = XtvTextSecondary,
                        fontSize = 17.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
private fun PairingDetails(
    state: PairState,
    isRequesting: Boolean,
    pairingNotice: String?,
    displayedSeconds: Long?,
    requestFocus: FocusRequester,
    onNewCode: () -> Unit,
    modifier: Modifier,
    panoramic: Boolean,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (panoramic) 14.dp else 10.dp),
    ) {
        Text(
            text = "Activa XTV en esta TV",
            color = XtvTextPrimary,
            fontSize = if (panoramic) 30.sp else 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = if (panoramic) 36.sp else 30.sp,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PairingStep(1, "Abre XTV en tu móvil y elige «Agregar un dispositivo».")
            PairingStep(2, "Escanea el QR o escribe el código de abajo.")
            PairingStep(3, "Confirma en tu móvil. Esta TV se activa sola.")
        }
        Text(
            text = "CÓDIGO DEL DISPOSITIVO",
            color = XtvPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.6.sp,
        )
        when (state) {
            PairState.Loading -> {
                Text(
                    text = "Solicitando código al servidor…",
                    color = XtvTextPrimary,
                    fontSize = 20.sp,
                )
            }
            is PairState.Showing -> {
                // code + compte à rebours
                val codeBox: @Composable () -> Unit = {
                    Box(
                        modifier = Modifier
                            .background(XtvSurfaceVariant, RoundedCornerShape(16.dp))
                            .padding(horizontal = 22.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = formatDeviceCode(state.ticket.code),
                            color = XtvPrimary,
                            fontSize = if (panoramic) 52.sp else 40.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = if (panoramic) 6.sp else 4.sp,
                            maxLines = 1,
                        )
                    }
                }
                if (panoramic) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        codeBox()
                        // The chip is left out whenever the countdown effect marks the time as
                        // unreliable or there is no shown code.
                        if (displayedSeconds != null) CountdownChip(seconds = displayedSeconds)
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        codeBox()
                        if (displayedSeconds != null) CountdownChip(seconds = displayedSeconds)
                    }
                }
                // During a silent renewal the old code stays visible, and this line tells the user
                // a replacement is on its way.
                Text(
                    text = if (isRequesting) "Solicitando otro código…" else "Esperando autorización desde tu móvil…",
                    color = XtvTextPrimary,
                    fontSize = 17.sp,
                )
            }
            is PairState.Error -> {
                Text(
                    text = state.message,
                    color = XtvError,
                    fontSize = 17.sp,
                    lineHeight = 23.sp,
                )
            }
        }
        // The notice is shown under any state, so a failed renewal message appears beneath the old
        // code that is still displayed.
        if (pairingNotice != null) {
            Text(
                text = pairingNotice,
                color = XtvTextSecondary,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
        // The button also shows in Error, where it is the only way to get a new code.
        if (state !is PairState.Loading) {
            XtvButton(
                onClick = onNewCode,
                modifier = Modifier
                    .widthIn(min = 280.dp)
                    .focusRequester(requestFocus),
                enabled = !isRequesting,
            ) {
                Text("Generar nuevo código", fontSize = 18.sp)
            }
            Text(
                text = "El código se renueva solo al vencer. Genera otro si no puedes usarlo.",
                color = XtvTextSecondary,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

@Composable
private fun PairingStep(number: Int, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .border(1.5.dp, XtvPrimary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = number.toString(), color = XtvPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(text = text, color = XtvTextPrimary, fontSize = 17.sp, lineHeight = 23.sp)
    }
}

@Composable
private fun CountdownChip(seconds: Long) {
    // rouge pendant les 30 dernières secondes
    val expiring = seconds in 0L..30L
    Box(
        modifier = Modifier
            .background(
                if (expiring) XtvError.copy(alpha = 0.16f) else XtvSurfaceVariant,
                RoundedCornerShape(50),
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Vence en ${formatPairingCountdown(seconds)}",
            color = if (expiring) XtvError else XtvTextSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Content opens only with a valid token and no forced pairing. For example, (true, true) stays on
 * pairing and (false, false) also stays on pairing.
 */
fun shouldEnterContent(hasValidToken: Boolean, forcePairing: Boolean): Boolean =
    hasValidToken && !forcePairing
