/*
 * Draws the fullscreen player overlay on top of playback. It reads playback state from the
 * coordinator and keeps a local PlayerPresentationState that decides which layer or tray is shown.
 * Over the video it renders the surface, status scrims, the error sheet, the HUD, the episode and
 * movie trays, the live channel drawer and the format and track menus. Every event, whether back,
 * error, new request, auto-hide timeout or an action from a child, goes through
 * dispatch with the same presentation state, coordinator, playback state and focus
 * requesters. Nothing is drawn unless the playback mode is FULLSCREEN.
 */
package com.dortanor.xtv.ui.player

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.dortanor.xtv.R
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.profiles.HandoffSendBridge
import com.dortanor.xtv.performance.SurfaceMode
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.EpisodePlaylist
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.player.PlayerStatus
import com.dortanor.xtv.player.PlayerUiState
import com.dortanor.xtv.player.shouldOfferNextEpisode
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.epg.LiveFavoritesViewModel
import com.dortanor.xtv.ui.settings.LocalXtvExperience
import com.dortanor.xtv.ui.settings.LocalXtvPerformanceProfile
import com.dortanor.xtv.ui.theme.LocalXtvPalette
import com.dortanor.xtv.ui.theme.XtvLiveRed
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.contextualPanelColor
import com.dortanor.xtv.ui.theme.rememberXtvArtworkColor
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * canReturnToLivePreview is passed unchanged to every dispatch and leave helper, so it shapes what
 * back, exit and error dismissal do from any layer.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvPlayerOverlay(
    coordinator: PlaybackCoordinator,
    canReturnToLivePreview: Boolean = true,
) {
    // The State holder is kept, not only its value, so the dispatch and leave helpers read the
    // latest playback state when they run later from callbacks or coroutines instead of a value
    // captured at composition.
    val playbackState = coordinator.playbackState.collectAsState()
    val state by playbackState
    val surfaceModeState = coordinator.videoSurfaceMode.collectAsState()
    val surfaceMode by surfaceModeState

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val profile = LocalXtvPerformanceProfile.current
    // The flows above are collected before this return, so the overlay keeps observing the mode
    // and appears once it becomes FULLSCREEN; the view models, effects and back handler below
    // exist only in fullscreen.
    if (state.mode != PlaybackMode.FULLSCREEN) return

    val liveFavoritesVm: LiveFavoritesViewModel = hiltViewModel()
    val browseVm: PlayerBrowseViewModel = hiltViewModel()
    val browseStateHolder = browseVm.state.collectAsState()
    val browseState by browseStateHolder
    val guideStateHolder = browseVm.liveGuide.collectAsState()
    val guideState by guideStateHolder
    val channels = guideState.channels
    val programs = guideState.programs

    // Keyed on the domain, so live channels load once per switch into LIVE and not on every
    // recomposition; other domains load nothing here.
    LaunchedEffect(state.domain) {
        if (state.domain == ContentDomain.LIVE) {
            browseVm.loadLiveChannels()
        }
    }

    val progressList by browseVm.progress.collectAsState()
    val seriesContext by coordinator.seriesContext.collectAsState()

    val channelIdsState = liveFavoritesVm.channelIds.collectAsState()
    val notice by liveFavoritesVm.notice.collectAsState()

    // Clearing the notice after the toast sets it back to null, so a later identical message
    // counts as a change and is shown again.
    LaunchedEffect(notice) {
        notice?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            liveFavoritesVm.clearNotice()
        }
    }

    // Held as a MutableState so the dispatch helpers can replace it; layer drives the HUD, tracks
    // and format menus, while trayLayer drives the channel, episode and movie trays.
    val presentationState = remember { mutableStateOf(PlayerPresentationState()) }
    val presentation by presentationState
    // The HUD stays visible both in the plain HUD layer and while scrubbing the timeline.
    val hudVisible = setOf(PlayerLayer.HUD, PlayerLayer.SCRUBBING).contains(presentation.layer)
    val showChannelDrawer = presentation.trayLayer == PlayerLayer.CHANNELS
    val showTracks = presentation.layer == PlayerLayer.TRACKS
    // El cambio de formato no aplica en vivo.
    val showFormat = presentation.layer == PlayerLayer.FORMAT && state.domain != ContentDomain.LIVE

    // Keyed on context, so the stored preference is read again only when the context changes; the
    // format menu's callback assigns this variable and nothing else.
    val aspectModeState = remember(context) { mutableStateOf(VodAspectPreference.read(context)) }

    // Stream id of the channel highlighted in the quick drawer; null means none has been chosen
    // yet.
    val quickFocusedIdState = remember { mutableStateOf<String?>(null) }
    var quickFocusedId by quickFocusedIdState
    val quickFocusRequester = remember { FocusRequester() }
    val quickListState = rememberLazyListState()
    // indexOfFirst gives -1 when the playing stream is not in the list, and coerceAtLeast turns
    // that into 0, so scrolling and seeding focus always target a valid index when the list is not
    // empty; for example, 20 channels without the current id give 0.
    val playingQuickIndex = remember(channels, state.contentId) {
        channels.indexOfFirst { it.streamId == state.contentId }.coerceAtLeast(0)
    }
    // The browse model gets the highlighted channel only while the drawer is open; closing it
    // sends null, which clears the guide's focus.
    LaunchedEffect(quickFocusedId, showChannelDrawer) {
        browseVm.focusLiveChannel(if (showChannelDrawer) quickFocusedId else null)
    }
    // Al abrir el cambio rápido: enfoca el canal en reproducción y lo trae a la vista.
    LaunchedEffect(showChannelDrawer, channels.size) {
        if (!showChannelDrawer || channels.isEmpty()) return@LaunchedEffect
        if (quickFocusedId == null) {
            // Focus is seeded only when nothing is highlighted, so a channel highlighted earlier
            // is kept instead of being replaced by the playing one.
            quickFocusedId = channels[playingQuickIndex].streamId
        }
        quickListState.scrollToItem(playingQuickIndex)
        // Waiting one frame after the scroll lets the item at playingQuickIndex be composed before
        // focus is requested; runCatching absorbs the exception requestFocus throws when the
        // requester is not yet attached.
        withFrameNanos { }
        runCatching { quickFocusRequester.requestFocus() }
    }
    val hudFocusRequester = remember { FocusRequester() }
    val progressFocusRequester = remember { FocusRequester() }
    val audioFocusRequester = remember { FocusRequester() }
    val formatFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }
    val menuFocusRequester = remember { FocusRequester() }
    val channelsFocusRequester = remember { FocusRequester() }
    val exploreFocusRequester = remember { FocusRequester() }
    val guideFocusRequester = remember { FocusRequester() }
    val errorFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Starts true and follows the root box's focus through onFocusChanged; the HUD receives it to
    // know when the root itself, not a child control, holds focus.
    val rootFocusedState = remember { mutableStateOf(true) }
    var rootFocused by rootFocusedState
    val timelineFocused = presentation.focusedControl == PlayerFocus.TIMELINE
    val isPreviewing = presentation.previewPositionMs != null
    // While a seek preview is active, the HUD shows the preview position instead of the real
    // playback position.
    val displayPositionMs = presentation.previewPositionMs ?: state.currentPositionMs
    val seekFocusPendingState = remember { mutableStateOf(false) }
    var seekFocusPending by seekFocusPendingState
    // Used only as a key for the error sheet; the retry button increments it so the old sheet is
    // discarded and a later error builds a fresh one with focus on its first button again.
    var errorPresentation by remember { mutableStateOf(0) }
    val hasTracks = state.audioTracks.isNotEmpty() || state.subtitleTracks.isNotEmpty()
    // Sheets are capped at 80% of the screen height; a 540dp-high screen gives 432dp, and the
    // error column scrolls beyond that.
    val modalMaxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.8f

    // Devuelve el foco a la barra de progreso tras dos frames, cuando el HUD ya está visible.
    LaunchedEffect(seekFocusPending, hudVisible, state.durationMs) {
        // Nothing is done while no seek focus is pending, while the HUD is hidden, or while the
        // duration is zero or negative, since then the progress bar has nothing to seek.
        if (!seekFocusPending || !hudVisible || state.durationMs <= 0L) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        runCatching { progressFocusRequester.requestFocus() }
        // The flag is cleared only after the request, so if the HUD hides first, the effect runs
        // again when hudVisible turns true.
        seekFocusPending = false
    }

    // Keyed on the status, so Error is dispatched once per move into ERROR, not on every
    // recomposition.
    LaunchedEffect(state.status) {
        if (state.status == PlayerStatus.ERROR) {
            dispatch(presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope, PlayerPresentationEvent.Error)
        }
    }

    // Each new request id drops any pending seek focus and resets presentation through NewRequest;
    // a request that has already failed sends Error instead, so the error sheet is not replaced by
    // a fresh HUD.
    LaunchedEffect(state.currentRequestId) {
        seekFocusPending = false
        dispatch(
            presentationState,
            canReturnToLivePreview,
            coordinator,
            playbackState,
            progressFocusRequester,
            playFocusRequester,
            hasTracks,
            audioFocusRequester,
            hudFocusRequester,
            formatFocusRequester,
            channelsFocusRequester,
            exploreFocusRequester,
            scope,
            if (state.status == PlayerStatus.ERROR) PlayerPresentationEvent.Error else PlayerPresentationEvent.NewRequest,
        )
    }

    // The same back action serves both the BackHandler and the root key-preview handler, so both
    // routes produce one Back event.
    val onBack: () -> Unit = {
        dispatch(
            presentationState,
            canReturnToLivePreview,
            coordinator,
            playbackState,
            progressFocusRequester,
            playFocusRequester,
            hasTracks,
            audioFocusRequester,
            hudFocusRequester,
            formatFocusRequester,
            channelsFocusRequester,
            exploreFocusRequester,
            scope,
            PlayerPresentationEvent.Back,
        )
    }
    BackHandler(onBack = onBack)

    // Any change to layer, interaction, focused control or status restarts this effect and cancels
    // the pending delay, so each interaction that updates presentation pushes the hide back by
    // another 4000 ms; Hide is sent only if playerMayAutoHide allowed it when the effect started.
    LaunchedEffect(presentation.layer, presentation.interaction, presentation.focusedControl, state.status) {
        if (!playerMayAutoHide(presentation, state.status)) return@LaunchedEffect
        delay(4000L)
        dispatch(presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope, PlayerPresentationEvent.Hide)
    }

    // For live content, once the first frame has rendered, the background turns transparent so
    // video drawn outside this overlay shows through; otherwise it stays black, including for VOD,
    // whose PlayerView is drawn inside this box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (state.domain == ContentDomain.LIVE && state.firstFrameRendered) Color.Transparent
                else Color.Black,
            )
            .focusProperties { exit = { FocusRequester.Cancel } }
            .focusGroup()
            .focusRequester(hudFocusRequester)
            .semantics { contentDescription = "Reproductor de XTV" }
            .onFocusChanged { rootFocused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent { packet ->
                val nativeEvent = packet.nativeKeyEvent
                if (nativeEvent.keyCode == KeyEvent.KEYCODE_BACK && nativeEvent.action == KeyEvent.ACTION_DOWN) {
                    onBack()
                    true
                } else {
                    false
                }
            }
            // Remote keys that reach the root reveal the HUD and map to player actions.
            .onKeyEvent(
                TvPlayerOverlayKeyListener(
                    coordinator, onBack, playFocusRequester, hasTracks, presentationState, rootFocusedState, playbackState,
                    canReturnToLivePreview, progressFocusRequester, audioFocusRequester, hudFocusRequester, formatFocusRequester,
                    channelsFocusRequester, exploreFocusRequester, scope, seekFocusPendingState, browseVm,
                ),
            ),
    ) {
        // Only non-live domains get an embedded PlayerView.
        if (state.domain != ContentDomain.LIVE) {
            // Changing the surface mode disposes and recreates the PlayerView, so onRelease
            // reports the old view as no longer visible and the update of the new one reports it
            // visible again.
            key(surfaceMode) {
                AndroidView(
                    factory = { ctx -> createPlayerView(surfaceModeState, coordinator, playbackState, aspectModeState, ctx) },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { playerView ->
                        // identityHashCode keys the report to this view instance, so when the
                        // view is recreated the coordinator can track the release of the old
                        // view and the creation of the new one apart.
                        coordinator.reportVideoOutputVisibility(System.identityHashCode(playerView), false)
                        playerView.player = null
                    },
                    update = { playerView -> updatePlayerView(coordinator, playbackState, aspectModeState, playerView) },
                )
            }
        }

        // Buffering and preparing share a lighter 35% scrim with a primary-colored ring;
        // recovering uses a darker 45% scrim, a live-red ring and the retry count.
        if (state.status == PlayerStatus.BUFFERING || state.status == PlayerStatus.PREPARING) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
                    ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The ring is a static bordered circle, not an animated indicator.
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .border(4.dp, XtvPrimary, CircleShape),
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Text("Cargando señal...", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else if (state.status == PlayerStatus.RECOVERING) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
                    ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .border(4.dp, XtvLiveRed, CircleShape),
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(
                        "Reconectando señal... (intento ${state.retryCount} de 3)",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // While in error, every overlay below is gated on !showErrorScrim, so the error sheet is
        // the only interactive surface.
        val showErrorScrim = state.status == PlayerStatus.ERROR
        if (showErrorScrim) {
            // Keying on the request id and errorPresentation builds a new sheet for each new
            // request or retry, so initialFocus lands on the retry button again.
            key(state.currentRequestId, errorPresentation) {
                // Dismissing the sheet itself leaves the player through the same helper as the
                // Exit button.
                TvPlayerSheet(
                    title = "Error de reproducción",
                    onDismiss = { leavePlayer(canReturnToLivePreview, coordinator, playbackState) },
                    initialFocus = errorFocusRequester,
                ) { dismiss ->
                    Column(
                        modifier = Modifier
                            .width(440.dp)
                            .heightIn(max = modalMaxHeight)
                            .verticalScroll(rememberScrollState())
                            .focusGroup()
                            .clip(RoundedCornerShape(16.dp))
                            .background(XtvSurface.copy(alpha = 0.96f))
                            .padding(28.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Error de Transmisión", color = XtvLiveRed, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // Falls back to a generic message when the coordinator gives no fatalError
                        // text.
                        Text(
                            state.fatalError ?: "No se pudo sincronizar la señal de video.",
                            color = XtvTextPrimary,
                            fontSize = 15.sp,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Retry runs inside the sheet's dismiss, asking the coordinator for a
                            // manual retry, bumping errorPresentation and restoring focus to the
                            // HUD root.
                            XtvButton(
                                onClick = {
                                    dismiss {
                                        coordinator.manualRetry()
                                        errorPresentation += 1
                                        scope.restorePlayerFocus(coordinator, hudFocusRequester)
                                    }
                                },
                                modifier = Modifier.focusRequester(errorFocusRequester),
                                style = XtvActionStyle.Primary,
                            ) {
                                Text("Reintentar")
                            }
                            XtvButton(
                                onClick = {
                                    dismiss { leavePlayer(canReturnToLivePreview, coordinator, playbackState) }
                                },
                            ) {
                                Text("Salir")
                            }
                        }
                    }
                }
            }
        }

        // Hidden during an error even when the presentation layer is HUD or SCRUBBING.
        AnimatedVisibility(
            visible = hudVisible && !showErrorScrim,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The HUD gets the preview-aware position, and every event it emits goes to the same
            // dispatch as back and auto-hide.
            TvPlayerHud(
                state = playbackState,
                browse = browseVm,
                coordinator = coordinator,
                progressFocus = progressFocusRequester,
                playFocus = playFocusRequester,
                audioFocus = audioFocusRequester,
                hudFocus = hudFocusRequester,
                formatFocus = formatFocusRequester,
                channelsFocus = channelsFocusRequester,
                exploreFocus = exploreFocusRequester,
                rootFocused = rootFocusedState,
                presentation = presentationState,
                canReturnToLivePreview = canReturnToLivePreview,
                scope = scope,
                hasTracks = hasTracks,
                isScrubbing = isPreviewing,
                scrubPosition = displayPositionMs,
                isProgressFocused = timelineFocused,
            )
        }

        // The tray needs a series context as well as the EPISODES tray layer; with a null context
        // nothing is drawn.
        if (presentation.trayLayer == PlayerLayer.EPISODES && !showErrorScrim) {
            seriesContext?.let { context ->
                SeriesEpisodeTray(
                    context,
                    state.contentId,
                    progressList,
                    { id, autoplay -> coordinator.playEpisodeFromTray(id, autoplay) },
                    { dispatch(presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope, PlayerPresentationEvent.Hide) },
                    { open -> contextMenuToggled(presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope, open) },
                )
            }
        }

        if (
            setOf(PlayerLayer.MOVIES, PlayerLayer.MOVIE_DETAIL).contains(presentation.trayLayer) &&
            !showErrorScrim
        ) {
            // Built from the loaded movies and the current content id on each composition.
            val candidates = movieExploreCandidates(browseState.movies, state.contentId)
            // The interaction index is passed only in the MOVIES layer, else -1, and the candidate
            // only in MOVIE_DETAIL, else null; choosing a candidate opens it in the browse model and
            // then the MOVIE_DETAIL layer.
            MovieExploreTray(
                candidates,
                browseState.loading,
                browseState.error,
                { browseVm.loadMovies(true) },
                { candidate ->
                    movieOpened(browseVm, presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope, candidate)
                },
                { movieDetailBack(
                    browseVm,
                    presentationState,
                    canReturnToLivePreview,
                    coordinator,
                    playbackState,
                    progressFocusRequester,
                    playFocusRequester,
                    hasTracks,
                    audioFocusRequester,
                    hudFocusRequester,
                    formatFocusRequester,
                    channelsFocusRequester,
                    exploreFocusRequester,
                    scope,
                ) },
                if (presentation.layer == PlayerLayer.MOVIES) presentation.interaction else -1,
                if (presentation.layer == PlayerLayer.MOVIE_DETAIL) browseState.candidate else null,
                browseState.candidateLoading,
                browseState.candidateError,
                { candidatePlayed(browseVm, playbackState, presentationState, canReturnToLivePreview, coordinator, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope) },
                { openCandidateIfAny(browseVm, browseStateHolder) },
            )
        }

        // Tarjeta de siguiente episodio: sólo en series, con el HUD oculto o visible,
        // cuando el coordinador indica que hay un episodio siguiente por ofrecer.
        if (
            state.domain == ContentDomain.VOD_SERIES &&
            presentation.layer in setOf<PlayerLayer>(
                PlayerLayer.CLEAN,
                PlayerLayer.HUD,
            ) &&
            shouldOfferNextEpisode(
                state.currentPositionMs,
                state.durationMs,
                state.hasNextEpisode,
            )
        ) {
            // Builds a playlist from the series queue positioned at the current content id, using
            // an empty string when it is null, and takes the next entry; the result is null when
            // there is no context, no queue or no next entry.
            val nextId = seriesContext?.queue?.let { queue ->
                EpisodePlaylist(queue, state.contentId ?: "").next()
            }?.id
            // The card shows only if the next id also resolves through the series context, so a
            // positive shouldOfferNextEpisode alone is not enough.
            val nextEpisode = nextId?.let { seriesContext?.find(it) }
            if (nextEpisode != null) {
                val poster = seriesContext?.artwork
                // The card sits 168dp above the bottom while the HUD is visible, to clear it, and
                // 36dp when the HUD is hidden.
                NextEpisodeCard(
                    next = nextEpisode,
                    artwork = poster,
                    onNext = {
                        coordinator.playNextEpisode()
                    },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 48.dp, bottom = if (hudVisible) 168.dp else 36.dp),
                )
            }
        }

        // The drawer needs the CHANNELS tray layer, live content and no error at once.
        if (showChannelDrawer && state.domain == ContentDomain.LIVE && !showErrorScrim) {
            val guideLayout = fullscreenLiveGuideLayout()
            // Panel size comes from screen fractions; a width fraction of 0.5 on a 960dp-wide
            // screen gives 480dp.
            val panelWidth = LocalConfiguration.current.screenWidthDp.dp * guideLayout.widthFraction
            val panelHeight = LocalConfiguration.current.screenHeightDp.dp * guideLayout.heightFraction
            val quickChannel = channels.firstOrNull { it.streamId == quickFocusedId }
            // The panel tint follows the highlighted channel's logo color, mixed according to the
            // ambient setting.
            val artworkColor by rememberXtvArtworkColor(quickChannel?.logoUrl, false)
            val palette = LocalXtvPalette.current
            val panelColor = contextualPanelColor(palette, artworkColor, LocalXtvExperience.current.ambientEnabled)
            // The current time is read on each composition, so the now and next programs only
            // change when the drawer recomposes.
            val now = System.currentTimeMillis()
            // Times that fail to parse are skipped through runCatching, and a null program list
            // counts as empty. The interval is half-open, so a program from 20:00 to 21:00 is
            // current at 20:59 but not at 21:00.
            val nowProgram = (programs ?: emptyList()).firstOrNull { program ->
                val start = runCatching { Instant.parse(program.start).toEpochMilli() }.getOrNull()
                val end = runCatching { Instant.parse(program.end).toEpochMilli() }.getOrNull()
                start != null && end != null && start <= now && now < end
            }
            // The first program in list order that starts later than now, so the result follows
            // the order of the list.
            val nextProgram = (programs ?: emptyList()).firstOrNull { program ->
                val start = runCatching { Instant.parse(program.start).toEpochMilli() }.getOrNull()
                start != null && start > now
            }
            // Times are formatted as hours and minutes in the device's time zone, and the
            // formatter is remembered once.
            val quickFormatter = remember { DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()) }
            // With no channels, initial focus goes to the empty-state requester, since there is no
            // list item to focus.
            TvPlayerSheet(
                title = "Cambio rápido de canal",
                onDismiss = { closeGuide(presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope) },
                initialFocus = if (channels.isEmpty()) guideFocusRequester else quickFocusRequester,
                alignment = Alignment.BottomStart,
            ) { dismiss ->
                // Each row writes quickFocusedId, which drives the focus effect sent to the
                // browse model, the logo tint and the now/next lookup.
                QuickSwitchSheetContent(
                    dismiss = dismiss,
                    quickWidth = panelWidth,
                    quickHeight = panelHeight,
                    quickSurface = panelColor,
                    quickLayout = guideLayout,
                    quickListState = quickListState,
                    channels = channels,
                    state = playbackState,
                    playingQuickIndex = playingQuickIndex,
                    coordinator = coordinator,
                    canReturnToLivePreview = canReturnToLivePreview,
                    scope = scope,
                    hasTracks = hasTracks,
                    liveFavorites = liveFavoritesVm,
                    favoriteIds = channelIdsState,
                    drawerCloseFocusRequester = guideFocusRequester,
                    presentation = presentationState,
                    progressFocusRequester = progressFocusRequester,
                    playFocusRequester = playFocusRequester,
                    audioFocusRequester = audioFocusRequester,
                    hudFocusRequester = hudFocusRequester,
                    formatFocusRequester = formatFocusRequester,
                    channelsFocusRequester = channelsFocusRequester,
                    exploreFocusRequester = exploreFocusRequester,
                    liveGuide = guideStateHolder,
                    browse = browseVm,
                    quickFocusRequester = quickFocusRequester,
                    quickFocusedId = quickFocusedIdState,
                    focusedQuick = quickChannel,
                    quickCurrent = nowProgram,
                    quickPrograms = programs,
                    quickNext = nextProgram,
                    localClock = quickFormatter,
                )
            }
        }

        // showFormat already excludes live content, so this menu only appears for VOD.
        if (showFormat && !showErrorScrim) {
            VodAspectMenu(
                aspectModeState.value,
                menuFocusRequester,
                {
                    // The new mode is read by the PlayerView update block on the next
                    // recomposition.
                    aspectModeSelected(context, aspectModeState, presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope, it)
                },
                { aspectMenuBack(presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope) },
            )
        }

        // Menú de pistas de audio y subtítulos; el envío a otro perfil sólo se ofrece
        // si hay un receptor registrado.
        if (showTracks && !showErrorScrim) {
            // The format and track menus share menuFocusRequester; only one can show at a time,
            // since each depends on a different value of layer.
            PlayerTrackMenu(
                state.audioTracks,
                state.subtitleTracks,
                state.selectedSubtitleTrackId,
                menuFocusRequester,
                coordinator::selectAudioTrack,
                coordinator::selectSubtitleTrack,
                {
                    // Closing goes through closeTracks rather than a plain Hide
                    // event.
                    closeTracks(presentationState, canReturnToLivePreview, coordinator, playbackState, progressFocusRequester, playFocusRequester, hasTracks, audioFocusRequester, hudFocusRequester, formatFocusRequester, channelsFocusRequester, exploreFocusRequester, scope)
                },
                if (HandoffSendBridge.receiver != null) {
                    { launchPlaybackInfo(coroutineScope, playbackState, context) }
                } else null,
            )
        }

    }
}

/*
 * Connects the TV player overlay's Compose state to playback and focus handling. Every overlay
 * action becomes a PlayerPresentationEvent passed to dispatch, which runs it through
 * reducePlayerPresentation, stores the new state, and then either leaves the player or moves focus
 * to a target two frames later. The open and close helpers only choose the layer and the focus
 * they ask for. createPlayerView builds the video view once, and updatePlayerView brings it back
 * in line with the current mode on each update. In both, the coordinator's player is attached only
 * while the mode is FULLSCREEN.
 */
private fun presentationOf(state: MutableState<PlayerPresentationState>): PlayerPresentationState = state.value

private fun setPresentation(state: MutableState<PlayerPresentationState>, value: PlayerPresentationState) { state.value = value }

private fun uiStateOf(state: State<PlayerUiState>): PlayerUiState = state.value

private fun aspectModeOf(state: MutableState<VodAspectMode>): VodAspectMode = state.value

private fun textOf(state: MutableState<String>): String = state.value

private fun isTracksVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setTracksVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGuideVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setGuideVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun intOf(state: MutableState<Int>): Int = state.value

private fun setIntValue(state: MutableState<Int>, value: Int) { state.value = value }

// Requests focus after two frames unless playback has failed.
internal fun CoroutineScope.restorePlayerFocus(coordinator: PlaybackCoordinator, requester: FocusRequester) {
    launch {
        // Each withFrameNanos suspends until the next frame. This lets the recomposition caused by
        // the new presentation state run before focus is requested.
        withFrameNanos {}
        withFrameNanos {}
        // runCatching swallows the exception requestFocus throws when the requester is not
        // attached to any composed node. This happens, for example, when the target control is not
        // on screen.
        if (coordinator.playbackState.value.status != PlayerStatus.ERROR) runCatching { requester.requestFocus() }
    }
}

internal fun leavePlayer(collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>) {
    // Only live content with collapseLive set shrinks back to the preview. VOD content always
    // stops, whatever collapseLive says.
    if (uiStateOf(uiState).domain == ContentDomain.LIVE && collapseLive) coordinator.collapseLiveToPreview() else coordinator.stop()
}

// Applies the event to the presentation state, then either leaves the player or moves focus to the requested target.
internal fun dispatch(
    presentation: MutableState<PlayerPresentationState>,
    collapseLive: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    timelineFocus: FocusRequester,
    playFocus: FocusRequester,
    audioAvailable: Boolean,
    audioFocus: FocusRequester,
    rootFocus: FocusRequester,
    formatFocus: FocusRequester,
    channelsFocus: FocusRequester,
    exploreFocus: FocusRequester,
    scope: CoroutineScope,
    event: PlayerPresentationEvent,
) {
    // The new state is stored before exiting or moving focus, so the layer change is already
    // recorded when the coordinator is stopped or the focus coroutine runs.
    val transition = reducePlayerPresentation(presentationOf(presentation), event)
    setPresentation(presentation, transition.state)
    if (transition.finishSurface) {
        leavePlayer(collapseLive, coordinator, uiState)
    } else {
        // A null restore means the transition asks for no focus move, so nothing is launched.
        val restore = transition.focus ?: return
        val target = when (restore) {
            PlayerFocus.TIMELINE -> timelineFocus
            PlayerFocus.PLAY -> playFocus
            // When no audio control is available, an AUDIO request falls back to the root
            // requester rather than to a requester that may not be attached.
            PlayerFocus.AUDIO -> if (audioAvailable) audioFocus else rootFocus
            PlayerFocus.FORMAT -> formatFocus
            PlayerFocus.CHANNELS -> channelsFocus
            PlayerFocus.EXPLORE -> exploreFocus
            else -> rootFocus
        }
        // The focus move is launched in scope and runs after dispatch returns.
        scope.restorePlayerFocus(coordinator, target)
    }
}

/**
 * closeTracks and closeGuide send the same Back event. The reducer decides from the current state
 * which layer closes or whether the player exits, not from which wrapper was called.
 */
internal fun closeTracks(presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.Back)
}

internal fun closeGuide(presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.Back)
}

internal fun openGuide(presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope, focusChannels: Boolean) {
    // When focusChannels is true, focus goes to the channel list. When it is false, focus goes to
    // the root, for example when the guide is opened without focus being handed to it.
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
        PlayerPresentationEvent.Open(PlayerLayer.CHANNELS, if (focusChannels) PlayerFocus.CHANNELS else PlayerFocus.ROOT))
}

internal fun openTracks(tracksVisible: MutableState<Boolean>, presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    // tracksVisible is only read here. If the tracks layer is already showing, ROOT is requested;
    // otherwise focus goes to the audio control.
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
        PlayerPresentationEvent.Open(PlayerLayer.TRACKS, if (isTracksVisible(tracksVisible)) PlayerFocus.ROOT else PlayerFocus.AUDIO))
}

// The format layer is not offered for live content.
internal fun openFormat(uiState: State<PlayerUiState>, presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    if (uiStateOf(uiState).domain != ContentDomain.LIVE) {
        dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
            PlayerPresentationEvent.Open(PlayerLayer.FORMAT, PlayerFocus.FORMAT))
    }
}

// Series open the episode tray; everything else opens the movie tray, loading movies first.
internal fun openContentTray(model: PlayerBrowseViewModel, uiState: State<PlayerUiState>, presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope, focusExplore: Boolean) {
    // A VOD_SERIES item maps to EPISODES. Any other domain, including LIVE, maps to MOVIES.
    val layer = if (uiStateOf(uiState).domain == ContentDomain.VOD_SERIES) PlayerLayer.EPISODES else PlayerLayer.MOVIES
    // loadMovies is called before the event is dispatched, so the movie request starts before the
    // tray opens. It runs on every open of the movie tray.
    if (layer == PlayerLayer.MOVIES) model.loadMovies()
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
        PlayerPresentationEvent.Open(layer, if (focusExplore) PlayerFocus.EXPLORE else PlayerFocus.ROOT))
}

private fun createPlayerView(surfaceMode: State<SurfaceMode>, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, aspectMode: MutableState<VodAspectMode>, ctx: Context): PlayerView {
    // The layout is chosen only when the view is created. updatePlayerView never swaps layouts, so
    // a later change to surfaceMode does not affect an existing view.
    val layout = if (surfaceMode.value == SurfaceMode.TEXTURE_VIEW) R.layout.view_player_texture else R.layout.view_player_surface
    return (LayoutInflater.from(ctx).inflate(layout, null) as PlayerView).apply {
        // Outside fullscreen the view starts with no player. updatePlayerView attaches one once
        // the mode becomes FULLSCREEN.
        player = if (uiStateOf(uiState).mode == PlaybackMode.FULLSCREEN) coordinator.player else null
        useController = false
        // Neither the view nor any of its children can take focus, so D-pad focus stays with the
        // Compose overlay controls.
        isFocusable = false
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
        // The shutter and background are both black, so no other color shows while no video frame
        // is drawn.
        setShutterBackgroundColor(android.graphics.Color.BLACK)
        setBackgroundColor(android.graphics.Color.BLACK)
        resizeMode = aspectModeOf(aspectMode).resizeMode
        setEnableComposeSurfaceSyncWorkaround(true)
    }
}

private fun updatePlayerView(coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, aspectMode: MutableState<VodAspectMode>, playerView: PlayerView) {
    // Visibility is reported on every update and keyed by this view's identity hash. This lets the
    // coordinator tell separate PlayerView instances apart. The flag is true only in FULLSCREEN.
    coordinator.reportVideoOutputVisibility(System.identityHashCode(playerView), uiStateOf(uiState).mode == PlaybackMode.FULLSCREEN)
    // The mode is compared first, so an unchanged resize mode is not reassigned on every update.
    if (playerView.resizeMode != aspectMode.value.resizeMode) playerView.resizeMode = aspectMode.value.resizeMode
    if (uiStateOf(uiState).mode == PlaybackMode.FULLSCREEN) {
        // The identity check skips reassigning a player that is already attached. It rebinds only
        // when the coordinator's player instance differs.
        if (playerView.player !== coordinator.player) playerView.player = coordinator.player
    } else {
        // Outside fullscreen the player is always detached from this view, even if it is already
        // null.
        playerView.player = null
    }
}

/*
 * Converts player overlay callbacks into presentation events. Each helper passes the same bundle
 * of presentation state, playing and controls flags, coordinator, UI state, focus requesters and
 * scope to dispatch, along with one PlayerPresentationEvent. Some helpers first update
 * PlayerBrowseViewModel, the aspect-mode state or its saved preference, and only then dispatch.
 * The event is therefore raised after that update has been made. The file ends with a formatter
 * that turns millisecond positions into clock text.
 */
/**
 * Does no work of its own before sending Back, so which layer follows depends entirely on
 * dispatch.
 */
internal fun backFromOverlay(
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

internal fun contextMenuToggled(
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
    open: Boolean,
) {
    // Opening always sends Open(CONTEXT_MENU, EXPLORE). Closing sends Back only when the context
    // menu is the current layer, so a close signal that arrives while another layer is showing
    // does not pop that layer.
    if (open) {
        dispatch(
            presentation,
            playing,
            coordinator,
            uiState,
            overlayFocus,
            listFocus,
            controlsVisible,
            backFocus,
            settingsFocus,
            contextMenuFocus,
            movieDetailFocus,
            aspectFocus,
            scope,
            PlayerPresentationEvent.Open(PlayerLayer.CONTEXT_MENU, PlayerFocus.EXPLORE),
        )
    } else if (presentation.value.layer == PlayerLayer.CONTEXT_MENU) {
        dispatch(
            presentation,
            playing,
            coordinator,
            uiState,
            overlayFocus,
            listFocus,
            controlsVisible,
            backFocus,
            settingsFocus,
            contextMenuFocus,
            movieDetailFocus,
            aspectFocus,
            scope,
            PlayerPresentationEvent.Back,
        )
    }
}

internal fun movieOpened(
    viewModel: PlayerBrowseViewModel,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
    movie: Title,
) {
    // Runs before the Open event is dispatched, so the chosen movie has already reached the view
    // model when MOVIE_DETAIL is requested.
    viewModel.openCandidate(movie)
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Open(PlayerLayer.MOVIE_DETAIL, PlayerFocus.EXPLORE),
    )
}

internal fun movieDetailBack(
    viewModel: PlayerBrowseViewModel,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    // Clears the candidate only when the detail layer is on top. Back is dispatched in every case,
    // so from any other layer this behaves like a plain back.
    if (presentation.value.layer == PlayerLayer.MOVIE_DETAIL) viewModel.closeCandidate()
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

/**
 * Unlike the other helpers, uiState comes second in this parameter list, so positional callers
 * must follow this order.
 */
internal fun candidatePlayed(
    viewModel: PlayerBrowseViewModel,
    uiState: State<PlayerUiState>,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    // Reads originSurface at call time and starts the candidate before NewRequest is dispatched.
    viewModel.playCandidate(uiState.value.originSurface)
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.NewRequest,
    )
}

private fun openCandidateIfAny(
    viewModel: PlayerBrowseViewModel,
    browse: State<PlayerBrowseState>,
) {
    // Does nothing when there is no candidate; otherwise it reopens the same candidate.
    browse.value.candidate?.let { viewModel.openCandidate(it) }
}

internal fun aspectModeSelected(
    context: Context,
    aspectMode: MutableState<VodAspectMode>,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
    mode: VodAspectMode,
) {
    // Updates the in-memory mode first, then persists it with the given context, and only then
    // sends Back to leave the aspect menu.
    aspectMode.value = mode
    VodAspectPreference.save(context, mode)
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

/**
 * Sends the same Back event as backFromOverlay; it exists as a separate entry point for the aspect
 * menu.
 */
internal fun aspectMenuBack(
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

private fun launchPlaybackInfo(
    scope: CoroutineScope,
    uiState: State<PlayerUiState>,
    context: Context,
) {
    // Snapshot the current state before launching so the coroutine works on a stable value.
    val request = uiState.value
    // showSnapshotToast runs on the captured snapshot inside the coroutine, so this function
    // returns at once, and cancelling scope also cancels the launched work.
    scope.launch {
        showSnapshotToast(request, context)
    }
}

/**
 * Drops the sub-second part and shows hours only when there is at least one; hours do not wrap at
 * 24. For example, 3_725_000 gives s=3725, h=1, min=2 and sec=5, so "01:02:05". 59_999 gives
 * "00:59", and 90_000_000 gives "25:00:00". String.format here uses the default locale.
 */
fun formatTimeMs(timeMs: Long): String {
    // Integer division truncates toward zero before the clamp, so -500 becomes 0 and -1500 becomes
    // -1, which clamps to 0; every negative input prints "00:00".
    val s = (timeMs / 1000).coerceAtLeast(0)
    // Minutes are taken modulo 60 because whole hours are printed separately; for s=3725, s/60 is
    // 62, which becomes 2.
    val sec = s % 60
    val min = (s / 60) % 60
    val h = s / 3600
    return if (h > 0) String.format("%02d:%02d:%02d", h, min, sec) else String.format("%02d:%02d", min, sec)
}
