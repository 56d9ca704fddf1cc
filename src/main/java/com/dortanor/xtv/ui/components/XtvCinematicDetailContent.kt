/*
 * Builds the detail panel for a title inside a lazy list item. An optional logo is pinned to the
 * top end, and beside it a column stacks the title, a metadata line, a status line, the synopsis,
 * credits, action buttons, reactions, a notice and an error with retry. Each field prefers the
 * series detail when it is present and non-blank, and otherwise falls back to the Title itself.
 * The caller owns all state and callbacks, and the play FocusRequester is attached only when the
 * play button is rendered.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.ui.home.homeHeroDisplayTitle
import com.dortanor.xtv.ui.home.homeYearMetadata
import com.dortanor.xtv.ui.home.readableHomeMetadata
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography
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
            val displayTitle = homeHeroDisplayTitle(media.title, cleanTitle = false)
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
                        PlayLabel(primaryLabel)
                    }
                }
                // The favourite button is omitted when no toggle callback is given, and its label
                // follows isFavorite.
                if (onToggleFavorite != null) {
                    XtvButton(
                        onClick = onToggleFavorite,
                        size = XtvActionSize.Standard,
                    ) {
                        FavoriteLabel(isFavorite)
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
