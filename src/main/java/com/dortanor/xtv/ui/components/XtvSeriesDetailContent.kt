/*
 * Builds the detail screen for a series by choosing the active season, deriving display text and
 * artwork, and handing everything to XtvSeriesDetailContent3 inside a padded, full-screen box. The
 * season list comes from the optional SeriesDetailDto, and Title fills gaps when fields are
 * missing. Two launched effects share the grid state and two focus requesters. One resets scroll
 * when the season changes. The other scrolls to and focuses either the previously chosen episode
 * or the first episode.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.data.readableMetadata
import com.dortanor.xtv.ui.theme.XtvBackground
import java.util.Locale

/**
 * Nearly every field prefers the dto value and falls back to media, so the screen can render
 * before the dto arrives (dto null).
 */
@Composable
fun XtvSeriesDetailContent(
    media: Title,
    dto: SeriesDetailDto?,
    selectedSeasonNumber: Int?,
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (EpisodeDto) -> Unit,
    onBack: () -> Unit,
    gridState: LazyGridState = rememberLazyGridState(),
    focusEpisodes: Boolean = false,
    showSeasons: Boolean = false,
    onPlay: (() -> Unit)? = null,
    isCompact: Boolean = false,
    tagline: String? = null,
    onShare: (() -> Unit)? = null,
    shareText: String? = null,
    playLabel: String? = null,
    onMore: (() -> Unit)? = null,
    selectedEpisodeId: String? = null,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    isLoading: Boolean = false,
    error: String? = null,
    onRetry: (() -> Unit)? = null,
    notice: String? = null
) {
    val seasons = dto?.seasons.orEmpty()
    // Fallback order: the requested season, then the first season with episodes, then the first
    // season. For example, a request for season 3 when only seasons 1 (empty) and 2 exist resolves
    // to season 2.
    val selectedSeason: SeriesSeasonDto? = seasons.firstOrNull { it.seasonNumber == selectedSeasonNumber }
        ?: seasons.firstOrNull { it.episodes.isNotEmpty() }
        ?: seasons.firstOrNull()
    val episodes = selectedSeason?.episodes.orEmpty()
    // Keyed on dto?.id, so a different series gets fresh requesters rather than ones still
    // attached to old items.
    val firstEpisodeRequester = remember(dto?.id) { FocusRequester() }
    val returningRequester = remember(dto?.id) { FocusRequester() }

    // This is -1 when selectedEpisodeId is null or not in the current season, which sends the
    // focus effect to its other branches.
    val returnIndex = episodes.indexOfFirst { it.id == selectedEpisodeId }

    // Solo vuelve al inicio de la grilla cuando cambia la temporada observada.
    var observedSeason by remember { mutableStateOf(selectedSeason?.seasonNumber) }
    // observedSeason starts at the initial season, so the first composition does not scroll. Only
    // a later change resets the grid to the top.
    LaunchedEffect(selectedSeason?.seasonNumber) {
        if (observedSeason != selectedSeason?.seasonNumber) {
            gridState.scrollToItem(0)
            observedSeason = selectedSeason?.seasonNumber
        }
    }
    // Returning to a known episode takes priority over focusEpisodes. The two empty frames let the
    // scrolled-to item compose and attach its requester before requestFocus. If neither branch
    // matches, focus is left alone.
    LaunchedEffect(dto?.id, focusEpisodes, episodes.firstOrNull()?.id, selectedEpisodeId) {
        when {
            returnIndex >= 0 -> {
                gridState.scrollToItem(returnIndex)
                withFrameNanos { }
                withFrameNanos { }
                returningRequester.requestFocus()
            }
            focusEpisodes && episodes.isNotEmpty() -> {
                gridState.scrollToItem(0)
                withFrameNanos { }
                withFrameNanos { }
                firstEpisodeRequester.requestFocus()
            }
        }
    }

    // Backdrop: primero el del titulo (Title.backdrop); en modo compacto no se usa el de la serie.
    // En modo compacto sin backdrop tampoco se muestra poster.
    val backdrop = remember(media.id) { media.backdrop?.takeIf { it.isNotBlank() } }
        ?: if (isCompact) null else dto?.backdrop?.takeIf { it.isNotBlank() }
    // In compact mode with no backdrop the whole fallback chain is skipped and the poster is null.
    // Otherwise it falls back from poster to cover to media.poster.
    val poster = if (isCompact && backdrop == null) null else dto?.poster?.takeIf { it.isNotBlank() }
        ?: dto?.cover?.takeIf { it.isNotBlank() }
        ?: media.poster
    val name = dto?.name ?: media.title
    // A year of 0 or below is treated as unknown and omitted.
    val year = (dto?.year ?: media.year).takeIf { it > 0 }?.toString()
    val genres = (dto?.genres ?: media.genres).take(2).joinToString(" · ").takeIf { it.isNotBlank() }
    val rating = dto?.rating ?: media.rating.toDoubleOrNull()
    // Only ratings in (0, 10] are shown. Locale.ROOT keeps the dot separator, so 7.84 becomes "★
    // 7.8".
    val ratingText = rating?.takeIf { it > 0.0 && it <= 10.0 }?.let { "★ ${"%.1f".format(Locale.ROOT, it)}" }
    val seasonsText = seasons.size.takeIf { it > 0 }?.let { "$it ${if (it == 1) "temporada" else "temporadas"}" }
    // Missing parts are dropped, so a result like "2019 · Drama · Crime · ★ 7.8 · 2 temporadas"
    // never has doubled separators.
    val metadataLine = listOfNotNull(year, genres, ratingText, seasonsText).joinToString(" · ")
    val peopleLine = listOfNotNull(
        dto?.director?.takeIf { it.isNotBlank() }?.let { "Dirección: ${readableMetadata(it)}" },
        dto?.cast?.takeIf { it.isNotBlank() }?.let { "Reparto: ${readableMetadata(it)}" }
    ).joinToString(" · ")

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(XtvBackground)
            .padding(horizontal = 32.dp, vertical = 22.dp)
    ) {
        // The grid state and both requesters are passed down so the effects above can act on the
        // items composed there.
        XtvSeriesDetailContent3(
            name = name,
            detail = dto,
            media = media,
            metadata = metadataLine,
            heroBackdrop = backdrop,
            heroPoster = poster,
            onBack = onBack,
            returnIndex = returnIndex,
            focusEpisodes = focusEpisodes,
            episodes = episodes,
            onFavorite = onToggleFavorite,
            favorite = isFavorite,
            credits = peopleLine,
            resumeLabel = playLabel,
            onResume = onPlay,
            loading = isLoading,
            error = error,
            notice = notice,
            seasons = seasons,
            season = selectedSeason,
            onSeasonSelected = onSeasonSelected,
            gridState = gridState,
            returningEpisode = returningRequester,
            firstEpisode = firstEpisodeRequester,
            onEpisodeSelected = onEpisodeSelected,
            onRetry = onRetry
        )
    }
}
