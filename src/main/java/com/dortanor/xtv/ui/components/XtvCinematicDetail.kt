/*
 * Shows a title's detail scene as a full-screen dialog that fades and scales in from the tile that
 * opened it, and fades out again before reporting that it closed. Closing takes two steps: Back,
 * Escape and dismiss requests only set a shared closing flag, and the animation effect then runs
 * progress down to zero before it calls the latest onClose. A few frames after opening, it puts
 * initial focus on the episode list or the play button. It then passes all state, focus requesters
 * and the list state to XtvCinematicDetailContent for drawing. Remembered state is keyed by kind
 * and id, so a different title starts fresh.
 */
package com.dortanor.xtv.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.ui.theme.XtvBackground
import kotlin.collections.emptyList
import kotlin.ranges.coerceIn

@Composable
fun XtvCinematicDetail(
    media: Title,
    onClose: () -> Unit,
    onPlay: (() -> Unit)? = null,
    origin: Rect = Rect.Zero,
    reduced: Boolean = false,
    primaryLabel: String = "Reproducir",
    loading: Boolean = false,
    error: String? = null,
    notice: String? = null,
    onRetry: (() -> Unit)? = null,
    onToggleFavorite: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    series: SeriesDetailDto? = null,
    focusEpisodes: Boolean = false,
    initialSeason: Int? = null,
    restoreEpisodeId: String? = null,
    onSeriesSeasonSelected: (Int) -> Unit = {},
    onEpisodeSelected: (EpisodeDto) -> Unit = {},
    programs: List<LiveEpgProgramDto> = emptyList(),
    customContent: (@Composable (closeFromTv: () -> Unit) -> Unit)? = null
) {
    // Kind and id together form the key, so "movie::42" and "series::42" get separate remembered
    // state.
    val key = "${media.kind}::${media.id}"
    val seriesScene = media.kind == "series" || media.kind == "episode"
    val closing = remember(key) { mutableStateOf(false) }
    // Starts at 1 when reduced, so there is no fade-in; otherwise it starts at 0.
    val progress = remember(key) { Animatable(if (reduced) 1f else 0f) }
    // The effect reads this holder, so it calls the newest onClose even if the caller passed a new
    // lambda after the exit animation began.
    val latestClose = rememberUpdatedState(onClose)
    // This never calls onClose directly; it only flips the flag, so the exit animation always runs
    // first.
    val close = { closing.value = true }
    val backFocus = remember(key) { FocusRequester() }
    val playFocus = remember(key) { FocusRequester() }
    val episodeFocus = remember(key) { FocusRequester() }
    val detailList = rememberSaveable(key, saver = LazyListState.Saver) { LazyListState() }
    val initialFocusPlaced = remember(key) { mutableStateOf(false) }
    val seasonState = remember(key) { mutableStateOf(initialSeason) }
    val seasons = series?.seasons ?: emptyList()
    // Falls back in order: the season matching seasonState, then the first season with episodes,
    // then the first season, then null. For example, with initialSeason 5 and seasons 1 (empty)
    // and 2, season 2 is chosen.
    val selectedSeason = seasons.firstOrNull { it.seasonNumber == seasonState.value } ?: seasons.firstOrNull { it.episodes.isNotEmpty() } ?: seasons.firstOrNull()

    // The effect is keyed on closing, so setting the flag cancels the opening run and animates
    // toward 0. The duration is 0 when reduced. onClose runs only after the fade-out finishes, so
    // a cancelled effect never calls it.
    LaunchedEffect(key, closing.value) { val spec: AnimationSpec<Float> = tween(if (reduced) 0 else 180, easing = FastOutSlowInEasing); if (!closing.value) progress.animateTo(1f, spec) else { progress.animateTo(0f, spec); latestClose.value() } }

    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) {
        val view = LocalView.current
        // The scene draws its own backdrop and transition, so the dialog window gets neither dim nor animation.
        DisposableEffect(view) {
            // If the view's parent is not a DialogWindowProvider, window is null and both calls
            // are skipped.
            val window = (view.parent as? DialogWindowProvider)?.window
            window?.setDimAmount(0f)
            window?.setWindowAnimations(0)
            onDispose { }
        }
        BackHandler { close() }
        LaunchedEffect(key, series?.id, focusEpisodes) {
            // Waits four frames before scrolling or requesting focus.
            repeat(4) { withFrameNanos { } }
            if (customContent == null && seriesScene && focusEpisodes && selectedSeason?.episodes?.isNotEmpty() == true) {
                // runCatching swallows failures from the scroll to item 3 and from the focus
                // request, so the effect still reaches the flag update below.
                runCatching { detailList.animateScrollToItem(3) }
                runCatching { episodeFocus.requestFocus() }
            } else if (customContent == null && (media.kind == "movie" || !focusEpisodes)) runCatching { playFocus.requestFocus() }
            // Set from the inputs alone, whether or not the focus request above succeeded.
            initialFocusPlaced.value = customContent != null || (seriesScene && focusEpisodes)
        }

        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .closeOnKey(closing)
                .graphicsLayer {
                    alpha = progress.value
                    // Progress 0 gives a scale of 0.975 and progress 1 gives 1.0, so the scene
                    // grows by 2.5%.
                    val scale = progress.value * 0.025f + 0.975f
                    scaleX = scale
                    scaleY = scale
                    // Grow out of the opening tile when its bounds are known.
                    transformOrigin = if (origin.width > 0f && size.width > 0f && size.height > 0f) {
                        // Divides the tile centre by the layer size to get a fraction. For
                        // example, x = 960 on a 1920-wide layer gives 0.5. The result is clamped
                        // to 0..1 for tiles that lie partly off screen.
                        TransformOrigin(
                            (origin.center.x / size.width).coerceIn(0f, 1f),
                            (origin.center.y / size.height).coerceIn(0f, 1f)
                        )
                    } else {
                        TransformOrigin.Center
                    }
                }
                .background(XtvBackground)
                .semantics { contentDescription = "Detalle de ${media.title}" }
        ) {
            XtvCinematicDetailContent(
                key,
                loading,
                series,
                media,
                reduced,
                seriesScene,
                customContent,
                close,
                seasonState,
                onSeriesSeasonSelected,
                onEpisodeSelected,
                focusEpisodes,
                isFavorite,
                onToggleFavorite,
                error,
                onRetry,
                notice,
                primaryLabel,
                onPlay,
                restoreEpisodeId,
                detailList,
                backFocus,
                playFocus,
                seasons,
                selectedSeason,
                episodeFocus,
                programs
            )
        }
    }
}

/**
 * As a preview handler it runs before focused children see the key. It consumes only KeyDown of
 * Back or Escape; key-ups and all other keys pass through.
 */
private fun Modifier.closeOnKey(closing: MutableState<Boolean>): Modifier = onPreviewKeyEvent {
    if ((it.key == Key.Back || it.key == Key.Escape) && it.type == KeyEventType.KeyDown) { closing.value = true; true } else false
}
