/*
 * Derives filter chips and channel lists from one sports home response. Filters are prefixed
 * strings (sport:, region:, competition:, date:) built from live and upcoming events, merged and
 * deduplicated by eventId.
 */
package com.dortanor.xtv.ui.sports

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.data.network.SportsHomeResponseDto
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.player.PlaybackCoordinator
import java.time.Instant
import java.time.ZoneId
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

fun sportsFiltersFrom(home: SportsHomeResponseDto?): List<String> {
    val events = ((home?.liveEvents.orEmpty()) + (home?.upcomingEvents.orEmpty()))
        .distinctBy { it.eventId }

    val sports = events
        .map { it.sport }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
        .map { "sport:$it" }

    // Only the three listed priorities become regions, always ordered MX, LATAM, WORLD rather than
    // alphabetically.
    val regions = events
        .map { it.editorialPriority }
        .filter { it in setOf("MX", "LATAM", "WORLD") }
        .distinct()
        .sortedBy { listOf("MX", "LATAM", "WORLD").indexOf(it) }
        .map { "region:$it" }

    // Keeps the eight most frequent non-blank competitions; counts A=3, B=1 give competition:A
    // before competition:B, and ties keep first-seen order.
    val competitions = events
        .groupingBy { it.competition.orEmpty() }
        .eachCount()
        .filterKeys { it.isNotBlank() }
        .entries
        .sortedByDescending { it.value }
        .take(8)
        .map { "competition:${it.key}" }

    // Start times become Mexico City calendar days, and unparsable times are dropped; the ISO day
    // strings sort chronologically, so the earliest four remain.
    val dates = events
        .mapNotNull { runCatching {
            Instant.parse(it.startTime)
                .atZone(ZoneId.of("America/Mexico_City"))
                .toLocalDate()
                .toString()
        }.getOrNull() }
        .distinct()
        .sorted()
        .take(4)
        .map { "date:$it" }

    return sports + regions + competitions + dates
}

/**
 * Returns the response's channels, or an empty list when home is null.
 */
fun sportsChannelsFrom(home: SportsHomeResponseDto?, filter: String?): List<SportsHomeChannelDto> {
    return home?.channels.orEmpty()
}

@HiltViewModel
class SportsViewModel @Inject constructor(
    application: Application,
    private val repository: ContentRepository,
) : AndroidViewModel(application) {
    private val coordinator = PlaybackCoordinator.getInstance(application)

    private val _sportsHome = MutableStateFlow<SportsHomeResponseDto?>(null)
    val sportsHome: StateFlow<SportsHomeResponseDto?> = _sportsHome.asStateFlow()

    private val _selectedSport = MutableStateFlow<String?>(null)
    val selectedSport: StateFlow<String?> = _selectedSport.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val sportFilters: StateFlow<List<String>> = sportsHome
        .map { sportsFiltersFrom(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val filteredChannels: StateFlow<List<SportsHomeChannelDto>> = combine(sportsHome, selectedSport) { home, sport ->
        sportsChannelsFrom(home, sport)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val uiState: StateFlow<com.dortanor.xtv.ui.sports.SportsUiState> = combine(
        sportsHome,
        selectedSport,
        loading,
        error,
    ) { home, sport, isLoading, failure ->
        SportsUiState(
            channels = sportsChannelsFrom(home, sport),
            filters = sportsFiltersFrom(home),
            selectedSport = sport,
            loading = isLoading,
            error = failure,
            sportsHome = home,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SportsUiState())

    init {
        refresh()
    }

    fun onIntent(intent: SportsUiIntent) {
        when (intent) {
            SportsUiIntent.Refresh -> refresh()
            is SportsUiIntent.SelectSport -> selectSport(intent.filter)
            is SportsUiIntent.TuneChannel -> tune(intent.channel)
            is SportsUiIntent.PlayEvent -> playEvent(intent.event)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null

            val arenaDeferred = async {
                runCatching {
                    repository.getArenaPresentation()
                }
            }
            val channelsDeferred = async {
                runCatching {
                    repository.getSportsHome()
                }
            }

            val arenaItems = arenaDeferred.await().getOrNull()
            // Show the events right away, before the channel list arrives.
            if (!arenaItems.isNullOrEmpty()) {
                _sportsHome.value = SportsHomeResponseDto(
                    mode = "EVENTS_AND_CHANNELS",
                    liveEvents = arenaItems.filter { it.state == "LIVE" },
                    upcomingEvents = arenaItems.filter { it.state == "UPCOMING" || it.state == "STARTED" },
                )
                _loading.value = false
            }

            val home = channelsDeferred.await().getOrNull()
                ?: SportsHomeResponseDto(mode = "CHANNELS_ONLY")

            val updatedHome = home.copy(
                mode = if (arenaItems != null) "EVENTS_AND_CHANNELS" else "CHANNELS_ONLY",
                liveEvents = arenaItems.orEmpty().filter { it.state == "LIVE" },
                upcomingEvents = arenaItems.orEmpty().filter { it.state == "UPCOMING" || it.state == "STARTED" },
            )
            _sportsHome.value = updatedHome

            if (arenaDeferred.await().isFailure) {
                _error.value = "No pudimos actualizar los encuentros. Inténtalo de nuevo."
            } else if (channelsDeferred.await().isFailure) {
                _error.value = "No pudimos cargar tus canales deportivos. Inténtalo de nuevo."
            }
            Log.i(
                "XTV_S72_AUDIT",
                "arena agenda=${arenaItems?.size ?: 0} channels=${updatedHome.channels.size} authority=${if (arenaItems != null) "SPORTS72" else "UNAVAILABLE"}",
            )

            _loading.value = false
        }
    }

    fun selectSport(filter: String?) {
        _selectedSport.value = filter
    }

    fun tune(channel: SportsHomeChannelDto) {
        coordinator.requestLive(
            channelId = channel.id,
            title = channel.name,
            fullscreen = true,
            origin = "SPORTS",
        )
    }

    fun playEvent(event: SportsEventDto) {
        val channelId = event.liveChannelId
        if (!event.playable || channelId.isNullOrBlank()) {
            coordinator.reportExternalError("Este evento aún no está disponible para reproducción.")
            return
        }
        coordinator.requestLive(
            channelId = channelId,
            title = event.title,
            fullscreen = true,
            origin = "SPORTS_EVENT",
        )
    }
}
