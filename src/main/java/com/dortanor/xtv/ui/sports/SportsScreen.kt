/*
 * Renders the sports tab from a SportsViewModel's UI state. SportsScreen collects the state flow,
 * installs a back handler and passes the state and the model's onIntent to SportsContent.
 * SportsContent filters the snapshot's events by their state string and picks one view in priority
 * order: loading, error, empty or the arena. Every user action goes back to the model as a
 * SportsUiIntent, so these composables hold no state beyond remembered callbacks.
 */
package com.dortanor.xtv.ui.sports

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import com.dortanor.xtv.ui.LocalBackToTopNav
import com.dortanor.xtv.ui.components.XtvEmptyState
import com.dortanor.xtv.ui.components.XtvErrorState
import com.dortanor.xtv.ui.components.XtvLoadingState

/**
 * True when at least one of the three lists has an item; three empty lists give false, which
 * selects the empty view.
 */
fun hasSportsContent(
    channels: List<com.dortanor.xtv.data.network.SportsHomeChannelDto>,
    liveEvents: List<com.dortanor.xtv.data.network.SportsEventDto>,
    upcomingEvents: List<com.dortanor.xtv.data.network.SportsEventDto>,
): Boolean = channels.isNotEmpty() || liveEvents.isNotEmpty() || upcomingEvents.isNotEmpty()

@Composable
fun SportsScreen(
    model: SportsViewModel = hiltViewModel(),
) {
    // Each new uiState value recomposes the screen through this delegated read.
    val state by model.uiState.collectAsState()
    val onBack = LocalBackToTopNav.current
    // Back goes to the top navigation unless loaded sports content is on screen.
    BackHandler(enabled = state.sportsHome == null || !hasSportsContent(
        state.channels,
        state.sportsHome?.liveEvents.orEmpty(),
        state.sportsHome?.upcomingEvents.orEmpty(),
    )) { onBack() }
    SportsContent(state = state, onIntent = model::onIntent, onBack = onBack)
}

@Composable
fun SportsContent(
    state: SportsUiState,
    onIntent: (SportsUiIntent) -> Unit,
    onBack: () -> Unit = {},
) {
    val channels = state.channels
    val filters = state.filters
    val selectedSport = state.selectedSport
    val isLoading = state.loading
    val error = state.error
    val snapshot = state.sportsHome
    // Only events whose state is exactly "LIVE" count; with no snapshot the result is an empty
    // list, not null.
    val liveEvents = snapshot?.liveEvents?.filter { event -> event.state == "LIVE" }.orEmpty()
    // Events marked "STARTED" are kept here with the "UPCOMING" ones.
    val upcomingEvents = snapshot?.upcomingEvents?.filter { event -> event.state == "UPCOMING" || event.state == "STARTED" }.orEmpty()

    when {
        // Loading and error views replace the screen only while no snapshot exists, so after a
        // first load a later refresh or error keeps the loaded content visible.
        isLoading && snapshot == null -> XtvLoadingState(label = "Preparando XTV Sports Arena…")
        error != null && snapshot == null -> XtvErrorState(
            message = error,
            onRetry = remember(onIntent) { { onIntent(SportsUiIntent.Refresh) } },
        )
        // A blank selectedSport such as "" counts as no filter, so the button reads Actualizar and
        // sends Refresh; with a sport selected, it sends SelectSport(null) to clear the filter.
        !hasSportsContent(channels, liveEvents, upcomingEvents) -> XtvEmptyState(
            title = if (selectedSport.isNullOrBlank()) "Cobertura deportiva no disponible" else "Sin señales para esta disciplina",
            message = if (selectedSport.isNullOrBlank()) "No hay señales disponibles. Puedes actualizar la cobertura." else "Cambia de disciplina para encontrar transmisiones.",
            icon = "⚽",
            actionLabel = if (selectedSport.isNullOrBlank()) "Actualizar" else "Mostrar todo",
            onAction = remember(selectedSport, onIntent) { {
                if (selectedSport.isNullOrBlank()) onIntent(SportsUiIntent.Refresh) else onIntent(SportsUiIntent.SelectSport(null))
            } },
        )
        else -> SportsArenaScreen(
            liveEvents,
            upcomingEvents,
            channels = channels,
            filters = filters,
            selectedFilterKey = selectedSport,
            onFilter = remember(onIntent) { { sport: String? -> onIntent(SportsUiIntent.SelectSport(sport)) } },
            onChannel = remember(onIntent) { { channel: com.dortanor.xtv.data.network.SportsHomeChannelDto -> onIntent(SportsUiIntent.TuneChannel(channel)) } },
            onEvent = remember(onIntent) { { event: com.dortanor.xtv.data.network.SportsEventDto -> onIntent(SportsUiIntent.PlayEvent(event)) } },
            onRefresh = remember(onIntent) { { onIntent(SportsUiIntent.Refresh) } },
            mode = snapshot?.mode ?: "CHANNELS_ONLY",
            onBack = onBack,
        )
    }
}
