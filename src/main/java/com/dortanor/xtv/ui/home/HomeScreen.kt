/*
 * Composable home entry that keeps the injected view model told whether the screen is at least
 * STARTED, then hands rendering to CinematicHomeScreen.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dortanor.xtv.data.Title

@Composable
fun HomeScreen(
    model: HomeViewModel = hiltViewModel(),
    onPlay: (Title) -> Unit = {},
    onFocus: (Title) -> Unit = {},
    onSearch: (String) -> Unit = {},
    onLive: (HomeLiveRequest) -> Unit = {},
    onBack: () -> Unit = {},
    onConfirm: ((() -> Unit)?) -> Unit = { _ -> },
    onEvent: (HomeEventRequest) -> Unit = {},
) {
    // SideEffect runs after every successful composition, so the audit mark repeats on each
    // recomposition.
    SideEffect { model.markActiveForAudit() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keep the view model informed whether the home screen is at least STARTED.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            model.setHomeActive(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        }
        lifecycle.addObserver(observer)
        // Sets the flag at once from the current state rather than waiting for an observer
        // callback.
        model.setHomeActive(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition always reports inactive, whatever state the lifecycle is in.
            model.setHomeActive(false)
        }
    }
    CinematicHomeScreen(model, onSearch, onLive, onBack, onConfirm, onEvent)
}
