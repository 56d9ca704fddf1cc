/*
 * Builds the detail panel for a title inside a lazy list item. An optional logo is pinned to the
 * top end, and beside it a column stacks the title, a metadata line, a status line, the synopsis,
 * credits, action buttons, reactions, a notice and an error with retry. Each field prefers the
 * series detail when it is present and non-blank, and otherwise falls back to the Title itself.
 * The caller owns all state and callbacks, and the play FocusRequester is attached only when the
 * play button is rendered.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.XtvScheduleTime
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.ui.home.homeHeroDisplayTitle
import com.dortanor.xtv.ui.home.homeYearMetadata
import com.dortanor.xtv.ui.home.readableHomeMetadata
import com.dortanor.xtv.ui.theme.LocalXtvAmbientColorAnimation
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvIsDark
import java.util.Locale

/**
 * Widths and heights come from sceneWidth and sceneHeight rather than from the Box's measured
 * size. The column takes 56% of sceneWidth and the logo takes 32%.
 */
@Composable
private fun LazyItemScope.XtvCinematicDetailContent(
    media: Title,
    image: String?,
    logo: Boolean,
    series: SeriesDetailDto?,
    loading: Boolean,
    error: String?,
    notice: String?,
    sceneWidth: Dp,
    sceneHeight: Dp,
    primaryLabel: String,
    playFocus: FocusRequester,
    isFavorite: Boolean,
    onPlay: (() -> Unit)?,
    onToggleFavorite: (() -> Unit)?,
    onRetry: (() -> Unit)?,
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The logo is drawn only when logo is true. The nullable image URL is passed to XtvArtwork
        // unchanged.
        if (logo) {
            XtvArtwork(
                url = image,
                title = media.title,
                format = XtvArtworkFormat.Logo,
                cornerRadius = 16.dp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 14.dp)
                    .width(sceneWidth * 0.32f)
                    .aspectRatio(16f / 9f)
                    .semantics { contentDescription = "Logotipo del canal" },
            )
        }
        // Movies get a minimum height of 76% of sceneHeight with centred content, while other
        // kinds get 53% aligned to the top. For example, a sceneHeight of 600dp gives 456dp for a
        // movie and 318dp for anything else.
        Column(
            modifier = Modifier
                .width(sceneWidth * 0.56f)
                .heightIn(min = sceneHeight * if (media.kind == "movie") 0.76f else 0.53f),
            verticalArrangement = Arrangement.spacedBy(
                14.dp,
                if (media.kind == "movie") Alignment.CenterVertically else Alignment.Top,
            ),
        ) {
            val displayTitle = homeHeroDisplayTitle(media.title, recovery = false)
            // Titles longer than 46 characters shrink from 38sp to 31sp with a tighter line
            // height. A 50-character title therefore renders at 31sp/35sp and is still capped at
            // three lines.
            Text(
                displayTitle,
                color = XtvTextPrimary,
                style = XtvTypography.displaySmall,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                fontSize = if (displayTitle.length > 46) 31.sp else 38.sp,
                lineHeight = if (displayTitle.length > 46) 35.sp else 42.sp,
            )
            // Year, runtime, up to three genres and rating on one line
            val meta = buildList<String> {
                // The series year wins over the media year. If homeYearMetadata returns null,
                // nothing is added.
                homeYearMetadata(displayTitle, series?.year ?: media.year)?.let(::add)
                // A runtime of zero or less is left out rather than shown as "0 min".
                media.minutes.takeIf { it > 0 }?.let { add("$it min") }
                // Series genres are used only when that list is non-empty. Blank genres are
                // dropped before the first three are taken, and an empty join becomes null so no
                // empty segment appears.
                val genres = (series?.genres?.takeIf { it.isNotEmpty() } ?: media.genres)
                    .filterNot { readableHomeMetadata(it).isBlank() }
                    .take(3)
                    .joinToString(" · ")
                    .takeIf { it.isNotBlank() }
                genres?.let(::add)
                // When there is no series rating, the media rating string is parsed, and text that
                // cannot be parsed yields null. Locale.ROOT keeps a dot as the decimal separator,
                // so 7.84 becomes "★ 7.8".
                val rating = series?.rating ?: media.rating.toDoubleOrNull()
                rating?.takeIf { it > 0 }?.let { add("★ ${String.format(Locale.ROOT, "%.1f", it)}") }
            }.joinToString(" · ")
            // The line is omitted entirely when every part was left out.
            if (meta.isNotBlank()) {
                Text(
                    meta,
                    color = XtvTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                )
            }
            // Quality, the languages joined with " / ", and edition form one line, and blank or
            // empty parts are skipped.
            val status = listOfNotNull(
                media.quality?.takeIf { it.isNotBlank() },
                media.languages.takeIf { it.isNotEmpty() }?.joinToString(" / "),
                media.edition?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (status.isNotBlank()) {
                Text(
                    status,
                    color = XtvPrimary,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // The synopsis falls back from series plot to media overview to tagline. The tagline
            // is not blank-checked here, but the cleaned result is checked before it is shown.
            val readableOverview = series?.plot?.takeIf { it.isNotBlank() }
                ?: media.overview.takeIf { it.isNotBlank() }
                ?: media.tagline
            readableHomeMetadata(readableOverview).takeIf { it.isNotBlank() }?.let { overview ->
                Text(
                    overview,
                    color = XtvTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    maxLines = 5,
                )
            }
            // Series credits are used only when non-blank. The media fallbacks are blank-checked
            // just before display.
            val director = series?.director?.takeIf { it.isNotBlank() } ?: media.director
            val cast = series?.cast?.takeIf { it.isNotBlank() } ?: media.cast
            director.takeIf { it.isNotBlank() }?.let {
                Text(
                    "Director: $it",
                    color = XtvTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            cast.takeIf { it.isNotBlank() }?.let {
                Text(
                    "Reparto: $it",
                    color = XtvTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 1,
                )
            }
            // The loading line appears alongside whatever content is already available instead of
            // replacing it.
            if (loading) {
                Text("Cargando información…", color = XtvPrimary, fontSize = 13.sp)
            }
            // The row scrolls horizontally so the buttons stay reachable within the narrow column.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Series are played from their episode list, not from here
                if (media.kind != "series" && onPlay != null) {
                    // This button renders only for non-series kinds that have a play callback. It
                    // is the only place playFocus gets attached.
                    XtvButton(
                        onClick = onPlay,
                        style = XtvActionStyle.Primary,
                        modifier = Modifier.focusRequester(playFocus),
                        size = XtvActionSize.Standard,
                    ) {
                        Text(primaryLabel)
                    }
                }
                // The favourite button is omitted when no toggle callback is given, and its label
                // follows isFavorite.
                if (onToggleFavorite != null) {
                    XtvButton(
                        onClick = onToggleFavorite,
                        size = XtvActionSize.Standard,
                    ) {
                        Text(if (isFavorite) "Quitar de Mi lista" else "Guardar en Mi lista")
                    }
                }
            }
            // Reactions are offered only for movies and are keyed by kind and id.
            if (media.kind == "movie") {
                XtvReactionButtons(media.kind, media.id)
            }
            // The notice and the error can both appear, with the notice shown first.
            notice?.let {
                Text(it, color = XtvPrimary, fontSize = 12.sp)
            }
            error?.let {
                Text(it, color = XtvTextSecondary, fontSize = 13.sp)
                // The retry button appears whenever there is an error, even when onRetry is null,
                // in which case pressing it does nothing.
                XtvButton(
                    onClick = { onRetry?.invoke() },
                ) { Text("Reintentar") }
            }
        }
    }
}

/*
 * Draws a title's detail screen inside a BoxWithConstraints in three layers: artwork first, then a
 * tinted gradient scrim, then the content on top. The content is one of three things:
 * caller-supplied content, a series scene, or a scrolling list with a header, an editorial block,
 * seasons, episodes and live guide rows. Every input comes through the constructor, and the
 * composable extension reads it. The only state written here is seasonState, the artwork
 * visibility flag and its fade. Padding and spacing are fractions of the box's maxWidth and
 * maxHeight, so the layout scales with the screen. seasonState is shared: the series scene writes
 * it, and the seasons row also receives it.
 */
@Composable
internal fun BoxWithConstraintsScope.XtvCinematicDetailContent(
    key: String?,
    loading: Boolean,
    series: SeriesDetailDto?,
    media: Title,
    reduced: Boolean,
    seriesScene: Boolean,
    customContent: (@Composable (() -> Unit) -> Unit)?,
    close: () -> Unit,
    seasonState: MutableState<Int?>,
    onSeriesSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (EpisodeDto) -> Unit,
    focusEpisodes: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: (() -> Unit)?,
    error: String?,
    onRetry: (() -> Unit)?,
    notice: String?,
    primaryLabel: String?,
    onPlay: (() -> Unit)?,
    restoreEpisodeId: String?,
    detailList: LazyListState,
    backFocus: FocusRequester,
    playFocus: FocusRequester,
    seasons: List<SeriesSeasonDto>,
    selectedSeason: SeriesSeasonDto?,
    episodeFocus: FocusRequester,
    programs: List<LiveEpgProgramDto>,
) {
        // These are read once and reused for the padding, the spacing and the editorial block.
        val maxBoxWidth = maxWidth
        val maxBoxHeight = maxHeight
        // Its value is read inside drawWithCache, so a change to the ambient color redraws the
        // scrim.
        val ambient = LocalXtvAmbientColorAnimation.current
        // This is recomputed only when key changes, not when media changes. It is null when the
        // title's backdrop is blank.
        val detailBackdrop =
            remember(key) {
                media.backdrop.takeIf { it.isNotBlank() }
            }
        // Falls back to the series backdrop, then to a poster, once loading is done.
        val detailArtwork =
            detailBackdrop
                ?: if (loading) {
                    ""
                } else {
                    // For example, when loading has finished and both backdrops are blank, this
                    // resolves to series.poster if present, else media.poster. While loading, the
                    // empty string suppresses the image entirely.
                    series?.backdrop?.takeIf { it.isNotBlank() }
                        ?: media.backdrop.ifBlank { series?.poster ?: media.poster }
                }
        // A real backdrop fills the screen; a poster is shown smaller in the top end corner.
        val usesBackdrop =
            (!series?.backdrop.isNullOrBlank() || media.backdrop.isNotBlank()) &&
                detailArtwork != (series?.poster ?: media.poster)
        // Resets to false whenever the artwork source changes, so each new image starts hidden
        // until it finishes loading.
        var showArtwork by remember(detailArtwork) { mutableStateOf(false) }
        // Fades in over 220 ms, or appears instantly when reduced is set.
        val artworkAlpha by
            animateFloatAsState(
                targetValue = if (showArtwork) 1f else 0f,
                animationSpec =
                    tween(
                        if (reduced) 0 else 220,
                    ),
                label = "detailArtworkFade",
            )
        // Live and program kinds get neither the artwork nor the scrim.
        val isLiveKind = media.kind in setOf("live", "program")
        // Blank artwork occurs only while loading with no media backdrop. In that case nothing is
        // drawn.
        if (!seriesScene && !isLiveKind && detailArtwork.isNotBlank()) {
            AsyncImage(
                model = detailArtwork,
                contentDescription = null,
                modifier =
                    Modifier
                        .then(
                            if (usesBackdrop) {
                                Modifier.fillMaxSize()
                            } else {
                                // In poster mode the image occupies the top end 60% of the width
                                // and 70% of the height. Fit keeps the whole poster visible.
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .fillMaxWidth(0.60f)
                                    .fillMaxHeight(0.70f)
                            },
                        ).alpha(
                            if (showArtwork) {
                                // Alpha stays 0 until onSuccess fires, and then follows the
                                // animated fade.
                                artworkAlpha
                            } else {
                                0f
                            },
                        ),
                contentScale = if (usesBackdrop) ContentScale.Crop else ContentScale.Fit,
                onSuccess = { showArtwork = true },
            )
        }
        // Theme values are read during composition so the draw block can use them.
        val background = xtvBackground
        val dark = xtvIsDark
        if (!seriesScene && !isLiveKind) {
            Box(
                Modifier
                    .fillMaxSize()
                    .drawWithCache {
                        // The base color moves 24% toward the ambient color on dark themes and 10%
                        // on light ones. For example, at 0.24 it is 76% background and 24%
                        // ambient.
                        val base = lerp(background, ambient.value, if (dark) 0.24f else 0.10f)
                        // Opaque across the left 32%, then thinning to 88% alpha at 58% and 8%
                        // alpha at 86%. This leaves the right side of the artwork visible.
                        val horizontal =
                            Brush.horizontalGradient(
                                0f to base,
                                0.32f to base,
                                0.58f to base.copy(alpha = 0.88f),
                                0.86f to base.copy(alpha = 0.08f),
                            )
                        // Faint at the top, clear at 42%, and fully opaque from 78% of the height
                        // to the bottom.
                        val vertical =
                            Brush.verticalGradient(
                                0f to base.copy(alpha = 0.18f),
                                0.42f to Color.Transparent,
                                0.78f to base,
                                1f to base,
                            )
                        // The vertical gradient paints over the horizontal one, both behind any
                        // content.
                        onDrawBehind {
                            drawRect(horizontal)
                            drawRect(vertical)
                        }
                    },
            )
        }
        // Custom content replaces everything below and receives close so it can dismiss the
        // screen.
        if (customContent != null) {
            customContent(close)
        } else {
            if (seriesScene) {
                // The season lambda updates the shared seasonState first, then notifies the
                // caller.
                XtvSeriesDetailContent(
                    media = media,
                    dto = series,
                    selectedSeasonNumber = seasonState.value,
                    onSeasonSelected = { season ->
                        seasonState.value = season
                        onSeriesSeasonSelected(season)
                    },
                    onEpisodeSelected = onEpisodeSelected,
                    onBack = close,
                    focusEpisodes = focusEpisodes,
                    isFavorite = isFavorite,
                    onToggleFavorite = onToggleFavorite,
                    isLoading = loading,
                    error = error,
                    onRetry = onRetry,
                    notice = notice,
                    playLabel =
                        if (media.kind == "episode") {
                            // The primary label and action are passed only for episodes. Every
                            // other kind gets null for both.
                            primaryLabel
                        } else {
                            null
                        },
                    onPlay =
                        if (media.kind ==
                            "episode"
                        ) {
                            onPlay
                        } else {
                            null
                        },
                    selectedEpisodeId = restoreEpisodeId,
                )
            } else {
                // For example, a 960 dp wide box gives about 40.3 dp of horizontal padding.
                val contentPadding =
                    PaddingValues(
                        horizontal = maxBoxWidth * 0.042f,
                        vertical = maxBoxHeight * 0.045f,
                    )
                // focusGroup treats the list as one focus group for directional navigation.
                // detailList comes from the caller, so the caller owns the scroll position.
                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .focusGroup(),
                    state = detailList,
                    contentPadding = contentPadding,
                    verticalArrangement = Arrangement.spacedBy(maxBoxHeight * 0.017f),
                    content = {
                        item(key = "detail-header") {
                            // Header and editorial use fixed keys, so they keep their item
                            // identity as seasons or episodes change.
                            XtvDetailHeader(media, close, backFocus)
                        }
                        item(key = "detail-editorial") {
                            XtvCinematicDetailContent(
                                logo = isLiveKind,
                                image = detailArtwork,
                                media = media,
                                sceneWidth = maxBoxWidth,
                                sceneHeight = maxBoxHeight,
                                series = series,
                                loading = loading,
                                notice = notice,
                                error = error,
                                onRetry = onRetry,
                                onPlay = onPlay,
                                playFocus = playFocus,
                                onToggleFavorite = onToggleFavorite,
                                primaryLabel = primaryLabel ?: "Reproducir",
                                isFavorite = isFavorite,
                            )
                        }
                        if (seasons.isNotEmpty()) {
                            // The seasons block and the episode rows appear only when at least one
                            // season exists.
                            item(key = "detail-seasons") {
                                SeasonSelectorItem(seasons, seasonState, selectedSeason)
                            }
                            // A null selected season yields no episode rows. Episode ids must be
                            // unique within the season because they form the item keys.
                            val episodes = selectedSeason?.episodes ?: emptyList()
                            items(episodes, key = { "episode-${it.id}" }) { episode ->
                                EpisodeItemContent(episode, selectedSeason, onEpisodeSelected, episodeFocus)
                            }
                        }
                        // Live channels list their guide once loading succeeded.
                        if (media.kind == "live" && !loading && error == null) {
                            // An empty guide shows a placeholder. The following items call then
                            // adds nothing.
                            if (programs.isEmpty()) {
                                item {
                                    XtvDetailEmptyPrograms()
                                }
                            }
                            // Program rows have no keys, so they are identified by position.
                            items(programs) { program ->
                                XtvDetailProgramRow(program)
                            }
                        }
                    },
                )
            }
        }
}

/** Top row of the detail list: the back button, which carries backFocus, and the kind of title. */
@Composable
private fun XtvDetailHeader(media: Title, close: () -> Unit, backFocus: FocusRequester) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        XtvButton(onClick = close, modifier = Modifier.focusRequester(backFocus), style = XtvActionStyle.Quiet, size = XtvActionSize.Compact) {
            Text("‹ Volver")
        }
        Text(
            when (media.kind) {
                "live" -> "CANAL EN DIRECTO"
                "program" -> "PROGRAMA"
                "episode" -> "EPISODIO"
                "series" -> "SERIE"
                else -> "PELÍCULA"
            },
            color = XtvPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
    }
}

/** Placeholder of a live channel whose guide came back empty. */
@Composable
private fun XtvDetailEmptyPrograms() {
    Text("No hay programación disponible para este canal.", color = XtvTextSecondary, fontSize = 13.sp)
}

/** One guide entry: its time span, title and description. */
@Composable
private fun XtvDetailProgramRow(program: LiveEpgProgramDto) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        Text(
            "${XtvScheduleTime.clock(program.start)} – ${XtvScheduleTime.clock(program.end)}",
            color = XtvPrimary,
            fontSize = 12.sp,
            modifier = Modifier.width(110.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(program.title, color = XtvTextPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            program.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = XtvTextSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
