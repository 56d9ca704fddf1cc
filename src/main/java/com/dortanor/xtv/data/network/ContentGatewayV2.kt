/*
 * Declares the app's backend HTTP API as a Retrofit interface, with one suspend function per
 * endpoint across home, sports, live, movies, series, search, content refresh, adult unlock and
 * telemetry. Retrofit builds the implementation, and each call suspends until the response body is
 * decoded into the declared DTO. Null query arguments are dropped from the URL, so callers pass
 * only the filters they need. Playback runs in two steps: a POST to a candidate endpoint returns a
 * ticket, and a separate feedback POST reports back on the same area.
 */
package com.dortanor.xtv.data.network

import com.dortanor.xtv.data.local.ChannelEntity
import kotlinx.serialization.json.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The paths have no leading slash, so Retrofit resolves them against the base URL's path rather
 * than the host root.
 */
interface ContentGatewayV2 {
    @GET("client/heroes")
    suspend fun getClientHeroes(): List<HomeCampaignDto>

    @GET("content/home/feed")
    suspend fun getHomeFeed(): HomeFeedResponseDto

    @GET("content/home/sports72/presentation")
    suspend fun getHomeSportsPresentation(): XceMappedPage

    /**
     * A call with only defaults sends view=FEATURED&limit=50, because the null cursor and date are
     * left out. Pass back a cursor to fetch later pages.
     */
    @GET("content/sports/agenda72")
    suspend fun getSports72Agenda(
        @Query("view") view: String = "FEATURED",
        @Query("limit") limit: Int = 50,
        @Query("cursor") cursor: String? = null,
        @Query("date") date: String? = null
    ): Sports72PageDto

    /**
     * The default limit of 200 is much larger than the other listings here, so one call usually
     * covers the whole arena page.
     */
    @GET("content/sports/arena/presentation")
    suspend fun getArenaPresentation(
        @Query("limit") limit: Int = 200,
        @Query("cursor") cursor: String? = null
    ): XceArenaPage

    @GET("content/sports/home")
    suspend fun getSportsHome(): SportsHomeResponseDto

    @GET("content/live/sports72/presentation")
    suspend fun getLiveSportsPresentation(): XceMappedPage

    /**
     * Shares its path with getLiveCanonicalPaged, but both filters are optional and the body is
     * decoded as a plain list.
     */
    @GET("content/live/canonical")
    suspend fun getLiveCanonical(
        @Query("sectionId") sectionId: String? = null,
        @Query("limit") limit: Int? = null
    ): List<CanonicalLiveChannelDto>

    @GET("content/live/canonical/sections")
    suspend fun getLiveCanonicalSections(): CanonicalLiveSectionsResponseDto

    /**
     * This call always sends paged=true along with page and limit, and expects a paged wrapper
     * instead of a bare list.
     */
    @GET("content/live/canonical")
    suspend fun getLiveCanonicalPaged(
        @Query("sectionId") sectionId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int = 30,
        @Query("paged") paged: String = "true"
    ): PagedCanonicalLiveResponseDto

    /**
     * Paired with sendCanonicalLiveFeedback below, which posts to the same canonical area.
     */
    @POST("content/live/canonical/candidate")
    suspend fun createCanonicalLiveCandidate(
        @Body req: CanonicalLiveCandidateRequest
    ): CanonicalLiveCandidateDto

    /**
     * With no return type, the response body is discarded; a non-2xx status still throws.
     */
    @POST("content/live/canonical/feedback")
    suspend fun sendCanonicalLiveFeedback(
        @Body req: CanonicalFeedbackRequest
    )

    /**
     * This endpoint is keyed by canonical id, while getLiveEpg is keyed by streamId, yet both
     * return the same program DTO and default to 6 entries.
     */
    @GET("content/live/canonical/{id}/epg")
    suspend fun getCanonicalLiveEpg(
        @Path("id") id: String,
        @Query("limit") limit: Int = 6
    ): List<LiveEpgProgramDto>

    @GET("content/live/categories")
    suspend fun getLiveCategories(): List<CategoryDto>

    @GET("content/live")
    suspend fun getLiveChannels(
        @Query("categoryId") categoryId: String? = null
    ): List<ChannelEntity>

    /**
     * moment defaults to "ALL", and an explicit null removes it from the query.
     */
    @GET("content/live/experience")
    suspend fun getLiveExperience(
        @Query("categoryId") categoryId: String? = null,
        @Query("moment") moment: String? = "ALL",
        @Query("sport") sport: String? = null,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 60
    ): LiveExperiencePageDto

    @GET("content/live/events/{eventId}")
    suspend fun getLiveEvent(
        @Path("eventId") eventId: String
    ): LiveEventDetailDto

    @GET("content/live/{streamId}/epg")
    suspend fun getLiveEpg(
        @Path("streamId") streamId: String,
        @Query("limit") limit: Int = 6
    ): List<LiveEpgProgramDto>

    /**
     * The live, movie and series ticket calls share PlaybackTicketRequest and
     * PlaybackTicketResponse and differ only in path.
     */
    @POST("content/live/candidate")
    suspend fun getLivePlaybackTicket(
        @Body req: PlaybackTicketRequest
    ): PlaybackTicketResponse

    @POST("content/live/feedback")
    suspend fun sendLivePlaybackFeedback(
        @Body req: CanonicalFeedbackRequest
    )

    @GET("content/movies/categories")
    suspend fun getMovieCategories(): List<CategoryDto>

    /**
     * Returned as raw JsonElement, so the caller must interpret its structure.
     */
    @GET("content/movies/collections")
    suspend fun getMovieCollections(): JsonElement

    @GET("content/movies/collections/{collectionId}/titles")
    suspend fun getMovieCollectionTitles(
        @Path("collectionId") collectionId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int = 30
    ): CollectionTitlesResponseDto

    /**
     * Both page and cursor can be sent; paged defaults to "true" and clientProfile to "tv".
     */
    @GET("content/movies")
    suspend fun getMovies(
        @Query("page") page: Int,
        @Query("limit") limit: Int = 30,
        @Query("categoryId") categoryId: String? = null,
        @Query("search") search: String? = null,
        @Query("paged") paged: String? = "true",
        @Query("clientProfile") clientProfile: String = "tv",
        @Query("cursor") cursor: String? = null
    ): PagedResponse<MovieCatalogDto>

    @GET("content/movies/{id}")
    suspend fun getMovieDetail(
        @Path("id") id: String
    ): MovieDetailDto

    @POST("content/movies/candidate")
    suspend fun getMoviePlaybackTicket(
        @Body req: PlaybackTicketRequest
    ): PlaybackTicketResponse

    @GET("content/series/categories")
    suspend fun getSeriesCategories(): List<CategoryDto>

    @GET("content/series/collections")
    suspend fun getSeriesCollections(): JsonElement

    @GET("content/series/collections/{collectionId}/titles")
    suspend fun getSeriesCollectionTitles(
        @Path("collectionId") collectionId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int = 30
    ): CollectionTitlesResponseDto

    /**
     * Has the same parameters and defaults as getMovies, decoded into series DTOs.
     */
    @GET("content/series")
    suspend fun getSeries(
        @Query("page") page: Int,
        @Query("limit") limit: Int = 30,
        @Query("categoryId") categoryId: String? = null,
        @Query("search") search: String? = null,
        @Query("paged") paged: String? = "true",
        @Query("clientProfile") clientProfile: String = "tv",
        @Query("cursor") cursor: String? = null
    ): PagedResponse<SeriesCatalogDto>

    @GET("content/series/{id}")
    suspend fun getSeriesDetail(
        @Path("id") id: String
    ): SeriesDetailDto

    @POST("content/series/candidate")
    suspend fun getSeriesPlaybackTicket(
        @Body req: PlaybackTicketRequest
    ): PlaybackTicketResponse

    @GET("content/search")
    suspend fun searchContent(
        @Query("q") query: String,
        @Query("limit") limit: Int = 30
    ): SearchResponseDto

    /**
     * The POST starts a refresh and the GET at the same path reads its status, so the two return
     * the same DTO.
     */
    @POST("content/refresh")
    suspend fun requestContentRefresh(): ContentRefreshStatusDto

    @GET("content/refresh")
    suspend fun getContentRefreshStatus(): ContentRefreshStatusDto

    @POST("content/adult/unlock")
    suspend fun unlockAdult(
        @Body req: AdultUnlockRequest
    ): AdultUnlockResponse

    /**
     * Returns nothing; a failed request surfaces as an exception to the caller.
     */
    @POST("device/telemetry")
    suspend fun sendTelemetry(
        @Body batch: TelemetryBatchDto
    )
}
