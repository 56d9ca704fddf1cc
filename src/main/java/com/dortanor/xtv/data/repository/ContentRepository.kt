/*
 * Defines the catalog contract for live channels, movies, series, search, home and sports feeds,
 * where members without a body must be supplied by each implementation and the rest carry
 * fallbacks. Several fallbacks are built on required members: live section paging wraps
 * getLiveChannels, home highlights map getHomeChannels, and search results wrap searchContent.
 * Fallbacks differ in kind: some return empty lists or null, playback checks pass, and home
 * catalogs and adult unlock throw UnsupportedOperationException, so callers must catch those
 * unless an implementation overrides them.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingData
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.AdultUnlockResponse
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.HomeCampaignDto
import com.dortanor.xtv.data.network.HomeFeedResponseDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.LiveExperiencePageDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeResponseDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface ContentRepository {
    suspend fun getLiveCategories(): List<CategoryDto>
    suspend fun getLiveChannels(categoryId: String? = null): List<ChannelEntity>

    /** Canales Live de Home. */
    suspend fun getHomeChannels(): List<ChannelEntity> = throw UnsupportedOperationException("Home Live unavailable")

    /** Sección Live como PagingData; por defecto carga todos los canales de la categoría. */
    fun getLiveSectionChannels(categoryId: String): Flow<PagingData<ChannelEntity>> = flow {
        // Fetches the whole category in one call and emits it as a single page, so nothing loads
        // lazily; the flow is cold, so every collection repeats the fetch.
        emit(PagingData.from(getLiveChannels(categoryId)))
    }

    /** Ficha de película para abrirla o reproducirla; sin ficha, solo id y tipo. */
    suspend fun getMovie(contentId: String): Title = getMovieDetail(contentId) ?: Title(contentId, "movie", "")

    /**
     * Canal Live como Title (kind "live"), buscado en el catálogo Live; falla con
     * NoSuchElementException si el canal no existe.
     */
    suspend fun getLiveChannel(contentId: String): Title =
        getLiveChannels().firstOrNull { it.streamId == contentId }
            ?.let { Title(id = it.streamId, kind = "live", title = it.name, poster = it.logoUrl.orEmpty()) }
            ?: throw NoSuchElementException("Live channel $contentId not found")

    suspend fun getMovieCategories(): List<CategoryDto>
    fun getMovies(categoryId: String? = null, search: String? = null): Flow<PagingData<Title>>

    /** Ficha de película; por defecto solo id y tipo. */
    suspend fun getMovieDetail(contentId: String): Title? = Title(contentId, "movie", "")

    /**
     * Unlike the detail lookups, this has no fallback and must be implemented; the extension
     * defaults to mp4.
     */
    suspend fun getMoviePlaybackUrl(contentId: String, extension: String = "mp4"): String

    /**
     * The fallback ignores limit and returns no programs.
     */
    suspend fun getLiveEpg(streamId: String, limit: Int = 6): List<LiveEpgProgramDto> = emptyList()

    /** Destacados Live de Home; por defecto sin programa actual. */
    suspend fun getHomeLiveHighlights(): List<HomeLiveHighlight> =
        getHomeChannels().map { ch ->
            HomeLiveHighlight(ch.streamId, ch.name, ch.logoUrl, null)
        }

    /**
     * The fallback grants playback for every series flag, id and extension.
     */
    suspend fun verifyPlaybackAllowed(series: Boolean, contentId: String, extension: String): Boolean =
        true

    suspend fun getLivePlaybackUrl(contentId: String): String
    suspend fun getSeriesCategories(): List<CategoryDto>
    fun getSeries(categoryId: String? = null, search: String? = null): Flow<PagingData<Title>>

    /** Ficha de serie; por defecto solo id y tipo. */
    suspend fun getSeriesDetail(contentId: String): Title? = Title(contentId, "series", "")

    /**
     * Required, unlike getSeriesDetail, which falls back to a bare Title.
     */
    suspend fun getSeriesInfo(contentId: String): SeriesDetailDto
    suspend fun getEpisodePlaybackUrl(episodeId: String, extension: String = "mp4"): String

    suspend fun searchContent(query: String): List<Title>
    suspend fun searchContentResult(query: String): ContentSearchResult =
        ContentSearchResult(searchContent(query))

    suspend fun getClientHeroes(): List<HomeCampaignDto> = emptyList()

    /**
     * The fallback sets only the CHANNELS_ONLY mode.
     */
    suspend fun getSportsHome(): SportsHomeResponseDto =
        SportsHomeResponseDto(mode = "CHANNELS_ONLY")

    /**
     * Null here and in the next three fallbacks means no data, which callers can tell apart from
     * an empty list.
     */
    suspend fun getHomeFeed(): HomeFeedResponseDto? = null

    suspend fun getArenaPresentation(): List<SportsEventDto>? = null

    suspend fun getLiveExperienceHome(): LiveExperiencePageDto? = null

    suspend fun getSports72Agenda(): List<SportsEventDto>? = null

    /**
     * False reports that the failure was not handled.
     */
    suspend fun reportLivePlaybackFailure(contentId: String, playbackUrl: String): Boolean = false

    fun hasLivePlaybackFeedback(playbackUrl: String): Boolean = false

    /**
     * This and the next two hooks do nothing unless overridden.
     */
    fun prefetchLiveTickets(contentIds: List<String>) {}

    suspend fun prewarmVodCatalog() {}

    suspend fun prewarmStreamRuntime() {}

    fun markDirectVodFailed(contentId: String) {}

    suspend fun getSeriesPlatformCategories(): List<CategoryDto> = emptyList()

    suspend fun getMoviePlatformCategories(): List<CategoryDto> = emptyList()

    /**
     * Both home catalogs throw by default, so callers without an override must catch
     * UnsupportedOperationException.
     */
    suspend fun getHomeMovies(): List<Title> = throw UnsupportedOperationException("Home catalog unavailable")
    suspend fun getHomeSeries(): List<Title> = throw UnsupportedOperationException("Home series unavailable")

    /** Catálogo de Home: películas y luego series, sin repetir kind::id. */
    suspend fun getHomeCatalog(): List<Title> =
        (getHomeMovies() + getHomeSeries()).distinctBy { "${it.kind}::${it.id}" }

    suspend fun unlockAdult(pin: String): AdultUnlockResponse =
        throw UnsupportedOperationException("Adult unlock not supported")
}
