/*
 * Draws the on-screen player controls over the video for live and on-demand playback, reading the
 * current `PlayerUiState` from `state` and the preview position from `presentation` on every
 * recomposition. User actions go either straight to `coordinator` (seek, play/pause, episode skip)
 * or through the `openTracks`, `openFormat`, `openContentTray`, `openGuide` and `dispatch`
 * helpers, which all receive the same bundle of focus requesters and the coroutine `scope`. D-pad
 * movement between the top action buttons, the timeline and the play button is wired with
 * `FocusRequester`s. The target of each move depends on the content domain and on whether
 * `durationMs` is positive. `leaveIcon` picks the exit icon for the live layout.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.outlined.Audiotrack
import androidx.compose.material.icons.outlined.Hd
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dortanor.xtv.data.livePresentation
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.xtvLiveRed
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography
import kotlinx.coroutines.CoroutineScope

// =========================================================================================
// AnimatedVisibilityScope extensions — scoped to the AnimatedVisibility block.
// =========================================================================================

@Composable
internal fun AnimatedVisibilityScope.TvPlayerHud(
    state:             State<PlayerUiState>,
    browse:            PlayerBrowseViewModel,
    coordinator:       PlaybackCoordinator,
    progressFocus:     FocusRequester,
    playFocus:         FocusRequester,
    audioFocus:        FocusRequester,
    hudFocus:          FocusRequester,
    formatFocus:       FocusRequester,
    channelsFocus:     FocusRequester,
    exploreFocus:      FocusRequester,
    rootFocused:       MutableState<Boolean>,
    presentation:      MutableState<PlayerPresentationState>,
    canReturnToLivePreview: Boolean,
    scope:             CoroutineScope,
    hasTracks:         Boolean,
    isScrubbing:       Boolean,
    scrubPosition:     Long,
    isProgressFocused: Boolean,
) {
    // Full-screen layer whose vertical gradient is nearly opaque black at the top and bottom and
    // transparent in the middle, so the text and buttons at both edges stay readable while the
    // centre of the video shows through; the 48/36 dp padding applies to both the top bar and the
    // bottom controls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.85f),
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.92f),
                    ),
                ),
            )
            .padding(horizontal = 48.dp, vertical = 36.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Top bar: title block on the left and action buttons on the right, spread apart by
        // SpaceBetween.
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // The weight(1f) lets the title block take all width not used by the action buttons,
            // so long titles are squeezed and ellipsised instead of pushing the buttons off
            // screen.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // The red live badge appears only for LIVE content, followed by a 16 dp gap before
                // the title.
                if (state.value.domain == ContentDomain.LIVE) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(xtvLiveRed)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment     = Alignment.CenterVertically,
                    ) {
                        // Small white 8 dp dot drawn as a clipped circle inside the badge.
                        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Color.White))
                        Spacer(modifier = Modifier.width(6.dp))
                        // The badge label is fixed Spanish text, matching the other user-facing
                        // strings in this function.
                        Text(text = "EN DIRECTO", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                }
                // The inner weight(1f) gives the title column whatever the badge leaves, so
                // TextOverflow.Ellipsis can cut the title at two lines.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // For LIVE, the raw title is run through livePresentation() and only its name
                    // is shown; "XTV en directo" is used when the title is null or that name is
                    // null. Other domains show the raw title, or "XTV" when it is null.
                    val displayTitle = if (state.value.domain == ContentDomain.LIVE) {
                        state.value.title?.livePresentation()?.name ?: "XTV en directo"
                    } else {
                        state.value.title ?: "XTV"
                    }
                    Text(
                        text       = displayTitle,
                        color      = Color.White,
                        fontSize   = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow   = TextOverflow.Ellipsis,
                        maxLines   = 2,
                        style      = xtvTypography.headlineMedium,
                    )
                    // The subtitle line is composed only when a subtitle exists, so titles without
                    // one take less height.
                    if (state.value.subtitle != null) {
                        Text(text = state.value.subtitle ?: "", color = xtvTextSecondary, fontSize = 15.sp)
                    }
                }
            }

            // Action buttons: only the tracks button can appear in both domains; format and
            // explore are non-live only, and the guide button is live only.
            Row(
                modifier              = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // The audio and subtitle button is offered only when the caller reports that
                // tracks exist.
                if (hasTracks) {
                    // openTracks takes the full focus bundle, so it can decide where focus goes
                    // when the tracks panel opens or closes.
                    XtvButton(
                        onClick  = {
                            openTracks(
                                rootFocused,
                                presentation,
                                canReturnToLivePreview,
                                coordinator,
                                state,
                                progressFocus,
                                playFocus,
                                hasTracks,
                                audioFocus,
                                hudFocus,
                                formatFocus,
                                channelsFocus,
                                exploreFocus,
                                scope,
                            )
                        },
                        modifier = Modifier.focusRequester(audioFocus).focusProperties {
                            // Down from the audio button: in non-live content it goes to the
                            // timeline when the duration is known (durationMs > 0) and to the play
                            // button otherwise; in LIVE it goes to hudFocus.
                            down = if (state.value.domain != ContentDomain.LIVE) {
                                if (state.value.durationMs > 0L) progressFocus else playFocus
                            } else hudFocus
                        },
                    ) {
                            Icon(
                                imageVector = Icons.Outlined.Audiotrack,
                                contentDescription = "Audio y Subtítulos",
                                modifier = Modifier.padding(4.dp).size(20.dp)
                            )
                        }
                }
                // The video format button exists only for non-live content.
                if (state.value.domain != ContentDomain.LIVE) {
                    XtvButton(
                        onClick  = {
                            openFormat(
                                state, presentation, canReturnToLivePreview, coordinator,
                                progressFocus, playFocus, hasTracks, audioFocus, hudFocus,
                                formatFocus, channelsFocus, exploreFocus, scope,
                            )
                        },
                        modifier = Modifier.focusRequester(formatFocus).focusProperties {
                            // Same rule as the audio button: with durationMs 0 or less, down skips
                            // the timeline and lands on the play button; for example, a 5_400_000
                            // ms movie goes down to the timeline.
                            down = if (state.value.durationMs <= 0L) playFocus else progressFocus
                        },
                    ) {
                            Icon(
                                imageVector = Icons.Outlined.Hd,
                                contentDescription = "Formato de video",
                                modifier = Modifier.padding(4.dp).size(20.dp)
                            )
                        }
                }
                // The explore button opens the content tray with focusExplore = true, so focus moves
                // into the tray.
                if (state.value.domain != ContentDomain.LIVE) {
                    XtvButton(
                        onClick  = {
                            openContentTray(
                                browse, state, presentation, canReturnToLivePreview, coordinator,
                                progressFocus, playFocus, hasTracks, audioFocus, hudFocus, formatFocus,
                                channelsFocus, exploreFocus, scope, focusExplore = true,
                            )
                        },
                        modifier = Modifier.focusRequester(exploreFocus).focusProperties {
                            // Down follows the same duration test as the format button, so both
                            // buttons lead to the same row below.
                            down = if (state.value.durationMs <= 0L) playFocus else progressFocus
                        },
                    ) {
                            Icon(
                                imageVector = when (state.value.domain) {
                                    // The icon follows the domain: a TV set for series, a film for
                                    // movies, and the live-TV icon for any other domain.
                                    ContentDomain.VOD_SERIES -> Icons.Outlined.Tv
                                    ContentDomain.VOD_MOVIE  -> Icons.Outlined.Movie
                                    else                     -> Icons.Outlined.LiveTv
                                },
                                contentDescription = "Explorar contenido",
                                modifier = Modifier.padding(4.dp).size(20.dp)
                            )
                        }
                }
                // For LIVE, the programme guide button takes the place of format and explore, uses
                // the Primary style and opens the guide with focusChannels = true. It sets no
                // focusProperties, so D-pad moves from it use the default focus search.
                if (state.value.domain == ContentDomain.LIVE) {
                    XtvButton(
                        onClick  = {
                            openGuide(
                                presentation, canReturnToLivePreview, coordinator, state,
                                progressFocus, playFocus, hasTracks, audioFocus, hudFocus,
                                formatFocus, channelsFocus, exploreFocus, scope, focusChannels = true,
                            )
                        },
                        modifier = Modifier.focusRequester(channelsFocus),
                        style    = XtvActionStyle.Primary,
                    ) {
                            Icon(imageVector = Icons.Outlined.LiveTv, contentDescription = "Guía de programación", modifier = Modifier.padding(4.dp).size(20.dp))
                        }
                }
            }
        }

        // Bottom area, anchored to the bottom of the padded box with 14 dp between the timeline
        // block and the button row.
        Column(
            modifier              = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            verticalArrangement   = Arrangement.spacedBy(14.dp),
            horizontalAlignment   = Alignment.Start,
        ) {
            // Non-live content gets a timeline and transport controls; the else branch gives LIVE
            // only a key hint and an exit button.
            if (state.value.domain != ContentDomain.LIVE) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Calculamos tiempos para la UX
                    val timeToDisplay = if (isScrubbing) scrubPosition else state.value.currentPositionMs
                    // Keeps the total at least 1 ms for the label, so streams with no known length
                    // (durationMs 0 or negative) still pass a positive value to formatTimeMs. The
                    // timeline below still gets the raw durationMs.
                    val totalDuration = state.value.durationMs.coerceAtLeast(1L)

                    // Etiquetas de tiempo encima de la barra
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The left label follows scrubPosition while scrubbing and the playback
                        // position otherwise, so the user sees where an OK press would jump.
                        Text(
                            text = formatTimeMs(timeToDisplay),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The right label shows the clamped total duration in the secondary text
                        // colour.
                        Text(
                            text = formatTimeMs(totalDuration),
                            color = xtvTextSecondary,
                            fontSize = 14.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // The timeline draws the played position, buffered position and any preview
                    // position. onConfirm seeks to the preview position, if one is set, before
                    // dispatching CancelPreview. It must read previewPositionMs before that
                    // dispatch, because CancelPreview is the event that ends the preview, the same
                    // event onCancel sends without seeking.
                    TvPlaybackTimeline(
                        positionMs = state.value.currentPositionMs,
                        durationMs = state.value.durationMs,
                        bufferedMs = state.value.bufferedPositionMs,
                        previewPositionMs = presentation.value.previewPositionMs,
                        onPreview = { positionMs ->
                            dispatch(presentation, canReturnToLivePreview, coordinator, state, progressFocus, playFocus, hasTracks, audioFocus, hudFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.Preview(positionMs))
                        },
                        onConfirm = {
                            presentation.value.previewPositionMs?.let(coordinator::seekTo)
                            dispatch(presentation, canReturnToLivePreview, coordinator, state, progressFocus, playFocus, hasTracks, audioFocus, hudFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.CancelPreview)
                        },
                        onCancel = {
                            dispatch(presentation, canReturnToLivePreview, coordinator, state, progressFocus, playFocus, hasTracks, audioFocus, hudFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.CancelPreview)
                        },
                        modifier              = Modifier.fillMaxWidth()
                            .focusRequester(progressFocus)
                            .focusProperties {
                                // Up from the timeline picks its target by domain; since the
                                // timeline is only composed for non-live content, this means the
                                // format button above it.
                                up   = if (state.value.domain == ContentDomain.LIVE) {
                                    if (hasTracks) audioFocus else hudFocus
                                } else formatFocus
                                // Down from the timeline always goes to the play button.
                                down = playFocus
                            },
                        onFocusChanged        = { focused ->
                            if (focused) {
                                // Gaining focus reports the TIMELINE focus to the presentation
                                // state, which the caller can use to know the timeline is focused.
                                dispatch(presentation, canReturnToLivePreview, coordinator, state, progressFocus, playFocus, hasTracks, audioFocus, hudFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.Focus(PlayerFocus.TIMELINE))
                            } else if (isProgressFocused) {
                                // Losing focus reports ROOT only when the caller still marks the
                                // timeline as focused, so a blur is not reported when the state
                                // already has another focus.
                                dispatch(presentation, canReturnToLivePreview, coordinator, state, progressFocus, playFocus, hasTracks, audioFocus, hudFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.Focus(PlayerFocus.ROOT))
                            }
                        },
                    )

                    // While scrubbing, a hint in the primary colour shows the target time that OK
                    // would seek to.
                    if (isScrubbing) {
                        Text(
                            text = "OK para ir a ${formatTimeMs(scrubPosition)}",
                            color = xtvPrimary,
                            fontSize = 13.sp
                        )
                    }
                }

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The previous-episode button exists only for series and is disabled when
                    // hasPreviousEpisode is false.
                    if (state.value.domain == ContentDomain.VOD_SERIES) {
                        XtvButton(
                            onClick = { coordinator.playPreviousEpisode() },
                            enabled = state.value.hasPreviousEpisode,
                        ) { Icon(Icons.Rounded.SkipPrevious, contentDescription = "Capítulo anterior", modifier = Modifier.padding(4.dp).size(20.dp)) }
                    }

                    // Seeks back 10_000 ms (10 s) relative to the current position; disabled when
                    // the duration is 0 or less, so streams of unknown length cannot be stepped.
                    XtvButton(
                        onClick = { coordinator.seekRelative(-10_000L) },
                        enabled = state.value.durationMs > 0L,
                    ) { Icon(Icons.Rounded.Replay10, contentDescription = "Retroceder 10 segundos", modifier = Modifier.padding(4.dp).size(20.dp)) }

                    // Play/pause is the main focus anchor of the bottom row. Up goes to the
                    // timeline when durationMs > 0; otherwise it goes to the format button for
                    // non-live content, or to the audio button (or hudFocus without tracks) for
                    // live.
                    XtvButton(
                        onClick = { coordinator.togglePlayPause() },
                        modifier = Modifier.focusRequester(playFocus).focusProperties {
                            up = if (state.value.durationMs <= 0L) {
                                if (state.value.domain != ContentDomain.LIVE) formatFocus else {
                                    if (hasTracks) audioFocus else hudFocus
                                }
                            } else progressFocus
                        },
                        style = XtvActionStyle.Primary,
                    ) {
                            Icon(
                                imageVector = if (state.value.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = if (state.value.isPlaying) "Pausar reproducción" else "Iniciar reproducción",
                                modifier = Modifier.padding(4.dp).size(20.dp)
                            )
                        }

                    // Forward step of +10_000 ms with the same duration gate as the rewind button.
                    XtvButton(
                        onClick = { coordinator.seekRelative(10_000L) },
                        enabled = state.value.durationMs > 0L,
                    ) { Icon(Icons.Rounded.Forward10, contentDescription = "Adelantar 10 segundos", modifier = Modifier.padding(4.dp).size(20.dp)) }

                    // The next-episode button exists only for series and depends on
                    // hasNextEpisode.
                    if (state.value.domain == ContentDomain.VOD_SERIES) {
                        XtvButton(
                            onClick = { coordinator.playNextEpisode() },
                            enabled = state.value.hasNextEpisode,
                        ) { Icon(Icons.Rounded.SkipNext, contentDescription = "Siguiente capítulo", modifier = Modifier.padding(4.dp).size(20.dp)) }
                    }

                    // This weighted spacer takes the leftover width, pushing the exit button to
                    // the right edge of the row.
                    Spacer(modifier = Modifier.weight(1f))

                    // The non-live exit button always uses the back arrow and calls leavePlayer
                    // with the same arguments as the live exit button.
                    XtvButton(
                        onClick = { leavePlayer(canReturnToLivePreview, coordinator, state) },
                    ) { Icon(Icons.Rounded.ArrowBack, contentDescription = "Salir del reproductor", modifier = Modifier.padding(4.dp).size(20.dp)) }
                }
            } else {
                // The live layout has no timeline or transport buttons, because live streams have
                // no seekable duration here.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This is only a text hint; the key presses it lists are not handled in this
                    // function.
                    Text(
                        text = "OK: Pausar/Reanudar · ◄/►: Cambiar de canal · ▼: Guía · Atrás: Salir",
                        color = xtvTextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f).padding(end = 16.dp)
                    )
                    // For live content the exit icon comes from leaveIcon: an exit-to-app icon
                    // when canReturnToLivePreview is true, and the back arrow otherwise.
                    XtvButton(
                        onClick = { leavePlayer(canReturnToLivePreview, coordinator, state) },
                    ) { Icon(leaveIcon(canReturnToLivePreview), contentDescription = "Salir", modifier = Modifier.padding(4.dp).size(20.dp)) }
                }
            }
        }
    }
}

// =========================================================================================
// Icon helpers.
// =========================================================================================

@Suppress("FunctionName")
private fun leaveIcon(canReturnToLivePreview: Boolean): ImageVector =
    if (canReturnToLivePreview) Icons.AutoMirrored.Rounded.ExitToApp else Icons.Rounded.ArrowBack
