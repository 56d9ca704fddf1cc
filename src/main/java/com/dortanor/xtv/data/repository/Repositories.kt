/*
 * Turns the network DTOs for movie and series catalog rows, detail responses and collection
 * entries into the shared Title model, and passes every built Title through normalizedVod before
 * returning it. Nullable numbers and text become 0 or an empty string, so Title gets no nulls for
 * those fields, and the rating is stored as text. Detail mappers fill many more fields than
 * catalog mappers. The file also holds the paging settings for VOD catalog lists.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingConfig
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.artworkUrl
import com.dortanor.xtv.data.network.CollectionTitleDto
import com.dortanor.xtv.data.network.MovieCatalogDto
import com.dortanor.xtv.data.network.MovieDetailDto
import com.dortanor.xtv.data.network.SeriesCatalogDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.normalizedVod

// ─── Mappers a Title (modelo UI) ─────────────────────────────────────────────

private const val PLATFORM_COLLECTION_PREFIX = "xtv-collection:"

/**
 * Loads 36 items per page, including the first load, and fetches ahead once 18 items remain.
 * Placeholders are off, so the list only grows as items arrive. A maxSize of Int.MAX_VALUE means
 * no loaded page is ever dropped.
 */
val vodCatalogPagingConfig = PagingConfig(
    pageSize = 36,
    prefetchDistance = 18,
    enablePlaceholders = false,
    initialLoadSize = 36,
    maxSize = Int.MAX_VALUE
)

/**
 * Catalog rows have no artwork fallback: poster comes only from icon.
 */
internal fun MovieCatalogDto.toTitle() = Title(
    id = id,
    kind = "movie",
    title = name,
    year = year ?: 0,
    rating = rating?.toString() ?: "",
    poster = icon ?: "",
    protocol = extension,
    tmdbId = tmdbId,
    quality = quality,
    sourceTitle = sourceTitle,
    languages = languages,
    edition = edition
).normalizedVod()

/**
 * durationSeconds is divided by 60, so 5430 gives 90. The poster falls back to icon when
 * artworkUrl(poster) is blank. When genres is empty, the single genre field is wrapped in a list,
 * or an empty list is used if that field is null.
 */
fun MovieDetailDto.toTitle() = Title(
    id = id,
    kind = "movie",
    title = name,
    tagline = tagline.orEmpty().ifBlank {
        // Used only when tagline is null or blank. For example, genres ["Drama", "Crime"] give
        // "Drama · Crime", and an empty list gives "".
        genres.joinToString(" · ")
    },
    overview = plot ?: "",
    year = year ?: 0,
    rating = rating?.toString() ?: "",
    minutes = durationSeconds?.div(60) ?: 0,
    poster = artworkUrl(poster).ifBlank { artworkUrl(icon) },
    backdrop = backdrop ?: "",
    protocol = extension,
    cast = cast ?: "",
    director = director ?: "",
    genres = genres.ifEmpty { listOfNotNull(genre) },
    quality = quality,
    sourceTitle = sourceTitle,
    languages = languages,
    edition = edition,
    tmdbId = tmdbId,
    imdbId = imdbId,
    originalTitle = originalTitle,
    releaseDate = releaseDate,
    trailerKey = trailerKey,
    metadataSource = metadataSource,
    metadataState = metadataState
).normalizedVod()

/**
 * Takes the poster from cover and, unlike movie catalog rows, also carries plot; no stream
 * extension is set.
 */
internal fun SeriesCatalogDto.toTitle() = Title(
    id = id,
    kind = "series",
    title = name,
    year = year ?: 0,
    rating = rating?.toString() ?: "",
    poster = cover ?: "",
    overview = plot ?: "",
    tmdbId = tmdbId,
    quality = quality,
    sourceTitle = sourceTitle,
    languages = languages,
    edition = edition
).normalizedVod()

/**
 * Works like the movie detail mapper except that the poster falls back to cover, genres are used
 * as given with no single-genre fallback, and no duration or extension is set.
 */
fun SeriesDetailDto.toTitle() = Title(
    id = id,
    kind = "series",
    title = name,
    tagline = tagline.orEmpty().ifBlank {
        genres.joinToString(" · ")
    },
    overview = plot ?: "",
    year = year ?: 0,
    rating = rating?.toString() ?: "",
    poster = artworkUrl(poster).ifBlank { artworkUrl(cover) },
    backdrop = backdrop ?: "",
    cast = cast ?: "",
    director = director ?: "",
    genres = genres,
    quality = quality,
    sourceTitle = sourceTitle,
    languages = languages,
    edition = edition,
    tmdbId = tmdbId,
    imdbId = imdbId,
    originalTitle = originalTitle,
    releaseDate = releaseDate,
    trailerKey = trailerKey,
    metadataSource = metadataSource,
    metadataState = metadataState
).normalizedVod()

/**
 * Only a kind of exactly "SERIES" gives "series"; any other value, including null, gives "movie".
 */
internal fun CollectionTitleDto.toTitle() = Title(
    id = id,
    kind = if (kind == "SERIES") "series" else "movie",
    title = name,
    year = year ?: 0,
    rating = rating?.toString() ?: "",
    poster = icon ?: ""
).normalizedVod()
