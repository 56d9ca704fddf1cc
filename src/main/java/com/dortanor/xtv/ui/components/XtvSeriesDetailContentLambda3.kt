/*
 * Renders the body of the series detail screen inside a BoxWithConstraints: a hero with back, save
 * and resume actions, reaction buttons, loading, error and notice lines, a season selector row,
 * and an episode grid or an empty-state message. All data and callbacks come in as parameters and
 * are only read during composition, so nothing here keeps state of its own. Season
 * buttons pass the chosen season number up through onSeasonSelected, and episode cards pass the
 * tapped episode through onEpisodeSelected. Initial focus goes to one of three places: the hero
 * back button, the episode at returnIndex, or the first episode, using the two focus requesters.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.readableMetadata
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

@Composable
internal fun BoxWithConstraintsScope.XtvSeriesDetailContent3(
    name: String,
    detail: SeriesDetailDto?,
    media: Title,
    metadata: String?,
    heroBackdrop: String?,
    heroPoster: String?,
    onBack: () -> Unit,
    returnIndex: Int,
    focusEpisodes: Boolean,
    episodes: List<EpisodeDto>,
    onFavorite: (() -> Unit)?,
    favorite: Boolean,
    credits: String?,
    resumeLabel: String?,
    onResume: (() -> Unit)?,
    loading: Boolean,
    error: String?,
    notice: String?,
    seasons: List<SeriesSeasonDto>,
    season: SeriesSeasonDto?,
    onSeasonSelected: (Int) -> Unit,
    gridState: LazyGridState,
    returningEpisode: FocusRequester,
    firstEpisode: FocusRequester,
    onEpisodeSelected: (EpisodeDto) -> Unit,
    onRetry: (() -> Unit)?,
) {
    // Two episode columns on wide layouts; cards take 40% of a column, clamped to 116-196 dp.
    val columns = if (maxWidth >= 780.dp) 2 else 1
    // For example, at 1000 dp there are two columns, so (1000 - 12) / 2 = 494 dp, times .4 = 197.6
    // dp, which is clamped to 196 dp. At 600 dp there is one column, so 600 times .4 = 240 dp,
    // also clamped to 196 dp.
    val cardWidth = ((maxWidth - 12.dp * (columns - 1)) / columns * .4f).coerceIn(116.dp, 196.dp)
    // Keeps a 16:9 frame, so a 196 dp card is 110.25 dp tall.
    val cardHeight = cardWidth * 9f / 16f
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      XtvCatalogHero(
        eyebrow = "SERIES XTV",
        title = name,
        overview = readableMetadata(detail?.plot ?: media.overview),
        metadata = metadata.orEmpty(),
        backdropUrl = heroBackdrop,
        posterUrl = heroPoster,
        primaryLabel = "Volver al catálogo",
        onPrimary = onBack,
        requestInitialFocus = returnIndex < 0 && (!focusEpisodes || episodes.isEmpty()),
        secondaryLabel = onFavorite?.let { if (favorite) "Quitar de Mi lista" else "Guardar en Mi lista" },
        onSecondary = onFavorite,
        credits = credits,
        leadingLabel = resumeLabel,
        onLeading = onResume,
      )
      XtvReactionButtons(
        kind = "series",
        contentId = detail?.id ?: media.id.takeIf { media.kind == "series" }.orEmpty(),
      )
      if (loading) XtvLoadingState("Cargando información de la serie…", kind = XtvSkeletonKind.Rows)
      if (error != null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
          Text(error, Modifier.weight(1f), color = xtvTextSecondary, fontSize = 13.sp)
          if (onRetry != null) XtvButton(onRetry) { Text("Reintentar") }
        }
      }
      if (notice != null) Text(notice, color = xtvPrimary, fontSize = 12.sp)
      if (seasons.isNotEmpty()) {
        LazyRow(
          contentPadding = PaddingValues(horizontal = 3.dp, vertical = 4.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Season numbers are the item keys, so two seasons with the same number would produce
          // colliding keys.
          items(seasons.size, key = { seasons[it].seasonNumber }) { index ->
            val option = seasons[index]
            // The comparison uses season numbers, so when no season is current (null) no button is
            // shown as selected.
            val selected = option.seasonNumber == season?.seasonNumber
            XtvButton(
              selected = selected,
              style = XtvActionStyle.Secondary,
              onClick = { onSeasonSelected(option.seasonNumber) },
            ) { Text("Temporada ${option.seasonNumber}") }
          }
        }
      }
      if (episodes.isNotEmpty()) {
        LazyVerticalGrid(
          columns = GridCells.Fixed(columns),
          modifier = Modifier.weight(1f).safeFocusRestorer(),
          state = gridState,
          contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 20.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // Episode ids are the item keys and must be unique within the list.
          items(episodes.size, key = { episodes[it].id }) { index ->
            EpisodeGridItem(
              index = index,
              episodes = episodes,
              name = name,
              detail = detail,
              media = media,
              episodeThumbHeight = cardHeight,
              returnIndex = returnIndex,
              returningEpisode = returningEpisode,
              firstEpisode = firstEpisode,
              season = season,
              onEpisodeSelected = onEpisodeSelected,
              episodeThumbWidth = cardWidth,
            )
          }
        }
      } else if (!loading && error == null) {
        // Shown only when there are no episodes and neither the loading state nor an error is
        // showing.
        Text(
          "Esta temporada no tiene episodios publicados.",
          modifier = Modifier.padding(vertical = 16.dp),
          color = xtvTextSecondary,
          style = xtvTypography.bodyMedium,
        )
      }
    }
  }
