/*
 * Provider connection center, shown after sign-in until the provider account has been validated
 * from this TV. It runs the provider check on entry and again every 30 seconds (the repository
 * skips a request it already handled), shows the state's message, and lets the user retry at once
 * or sign out. A VALID check calls onConnected.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.repository.AuthRepository
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.ProviderConnectionRepository
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvLoadingMark
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen navigation leaves only through the two callbacks: onConnected once the collected status
 * becomes VALID, and onSignOut from the second button.
 */
@Composable
fun ConnectionCenterFlow(
    @Suppress("UNUSED_PARAMETER") authRepository: AuthRepository,
    providerConnection: ProviderConnectionRepository,
    @Suppress("UNUSED_PARAMETER") contentRepository: ContentRepository,
    onConnected: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Collected as Compose state, so any change to status, checking or message recomposes the
    // screen and restarts the effects keyed on them below.
    val state by providerConnection.state.collectAsState()
    // Tied to this composition, so a retry started from the button is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val retryFocus = remember { FocusRequester() }

    // Keyed on Unit, so the loop starts once on entry and ends when the screen leaves composition
    // or the status is VALID.
    LaunchedEffect(Unit) {
        while (true) {
            // Unforced, unlike the retry button's check(force = true).
            providerConnection.check()
            // Reads the repository's flow directly, so right after check() returns it sees the
            // current value, not the one this composition last collected.
            if (providerConnection.state.value.status == "VALID") break
            // The wait starts after the check returns. A check failing at 0 s that took 2 s runs
            // again at about 32 s.
            delay(30_000)
        }
    }
    // Runs only when the status value changes, so onConnected fires once per change to VALID,
    // whether the polling loop or a manual retry produced it.
    LaunchedEffect(state.status) {
        if (state.status == "VALID") onConnected()
    }
    // The retry button cannot take focus while a check runs (it is disabled then), so focus goes
    // to it whenever no check is running: on entry and after each check.
    LaunchedEffect(state.checking) {
        if (state.checking) return@LaunchedEffect
        // Gives the recomposition that re-enables the button a moment to apply before focus is
        // requested.
        delay(100)
        // requestFocus can throw when the requester is not attached to a node; a failure here just
        // leaves focus where it was.
        runCatching { retryFocus.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(XtvBackground)
            .padding(horizontal = 56.dp, vertical = 40.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 720.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The mark animates only while a check is in progress.
            XtvLoadingMark(modifier = Modifier.height(52.dp), animated = state.checking)
            Text(
                text = "Conexión con tu proveedor",
                color = XtvTextPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The repository's message is hidden during a check; only a VALID status gets the
            // primary colour.
            Text(
                text = if (state.checking) "Comprobando la cuenta desde esta TV…" else state.message,
                color = if (state.status == "VALID") XtvPrimary else XtvTextSecondary,
                fontSize = 18.sp,
                lineHeight = 25.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Configura el acceso en XTV Control; esta TV lo comprueba sola.",
                color = XtvTextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // A forced check launched in the composition scope; disabling the button while
                // checking stops a second manual check from starting before the first ends.
                XtvButton(
                    onClick = { scope.launch { providerConnection.check(force = true) } },
                    modifier = Modifier.focusRequester(retryFocus),
                    enabled = !state.checking,
                    style = XtvActionStyle.Primary,
                ) { Text("Volver a comprobar", fontSize = 18.sp) }
                // Always enabled, so the user can sign out even while a check is running.
                XtvButton(onClick = onSignOut) { Text("Cerrar sesión", fontSize = 18.sp) }
            }
        }
    }
}
