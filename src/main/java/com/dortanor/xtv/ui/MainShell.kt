/*
 * The signed-in shells around TvNavigationShell. Both hand it the restored player context and clear
 * that context when the restoration is dismissed; MainShell also sends the user back to sign-in
 * when the profile service reports an expired session.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dortanor.xtv.data.profiles.ProfilesRepository
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.ProviderConnectionState
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.player.PlayerResumeEnvelope
import kotlinx.coroutines.flow.StateFlow

@Composable
fun MainShell(
    @Suppress("UNUSED_PARAMETER") contentRepository: ContentRepository,
    playbackCoordinator: PlaybackCoordinator,
    profilesRepository: ProfilesRepository,
    @Suppress("UNUSED_PARAMETER") watchSettings: StateFlow<ProviderConnectionState>,
    onRequireAuth: () -> Unit,
    restoredPlayerReturnContext: PlayerResumeEnvelope?,
    @Suppress("UNUSED_PARAMETER") onPlayerReturnContextSaved: (PlayerResumeEnvelope) -> Unit,
    onPlayerReturnContextCleared: () -> Unit,
) {
    val sessionExpired by profilesRepository.sessionExpired.collectAsState()
    LaunchedEffect(sessionExpired) {
        if (sessionExpired) {
            // Lowered first, so a later expiry is seen as a new event; playback stops before the
            // sign-in flow replaces the shell.
            profilesRepository.clearSessionExpiredFlag()
            playbackCoordinator.stop()
            onRequireAuth()
        }
    }
    TvNavigationShell(
        envelope = restoredPlayerReturnContext,
        onRestorationDismissed = onPlayerReturnContextCleared,
    )
}

@Composable
fun ModernMainShell(
    @Suppress("UNUSED_PARAMETER") contentRepository: ContentRepository,
    @Suppress("UNUSED_PARAMETER") watchSettings: StateFlow<ProviderConnectionState>,
    @Suppress("UNUSED_PARAMETER") onRequireAuth: () -> Unit,
    restoredPlayerReturnContext: PlayerResumeEnvelope?,
    @Suppress("UNUSED_PARAMETER") onPlayerReturnContextSaved: (PlayerResumeEnvelope) -> Unit,
    onPlayerReturnContextCleared: () -> Unit,
) {
    TvNavigationShell(
        envelope = restoredPlayerReturnContext,
        onRestorationDismissed = onPlayerReturnContextCleared,
    )
}
