/*
 * Implements ContentRepository on top of ContentGatewayV2, the channel DAO and a VOD page cache,
 * and adds short-lived in-memory caches plus fallbacks to the last data that loaded. Live ids with
 * the "canonical:" prefix go to the canonical endpoints; other ids go to the regular live
 * endpoints. Playback tries a device-validated direct URL first and falls back to server tickets.
 * Calls share state: getLivePlaybackUrl records feedback tokens and direct URLs, which
 * reportLivePlaybackFailure and hasLivePlaybackFeedback read later. Episode tickets only carry a
 * seriesId after getSeriesInfo has loaded that series. Sports agendas are paged within one server
 * generation and fail if the generation changes or the page limit runs out.
 */
package com.dortanor.xtv.data.repository

import android.util.Log
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.artworkUrl
import com.dortanor.xtv.data.normalizedEpg
import com.dortanor.xtv.data.normalizedVod
import com.dortanor.xtv.data.readableEpisodeTitle
import com.dortanor.xtv.data.readableMetadata
import com.dortanor.xtv.data.cache.VodPageCache
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ChannelDao
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.AdultUnlockRequest
import com.dortanor.xtv.data.network.AdultUnlockResponse
import com.dortanor.xtv.data.network.CacheFreshness
import com.dortanor.xtv.data.network.CanonicalFeedbackRequest
import com.dortanor.xtv.data.network.CanonicalLiveCandidateRequest
import com.dortanor.xtv.data.network.CanonicalLiveChannelDto
import com.dortanor.xtv.data.network.CatalogCache
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.ContentGatewayV2
import com.dortanor.xtv.data.network.DeviceValidatedProvider
import com.dortanor.xtv.data.network.HomeCampaignDto
import com.dortanor.xtv.data.network.HomeFeedResponseDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.LiveExperiencePageDto
import com.dortanor.xtv.data.network.LiveExperienceRowDto
import com.dortanor.xtv.data.network.MovieCatalogDto
import com.dortanor.xtv.data.network.PagedResponse
import com.dortanor.xtv.data.network.PlaybackTicketRequest
import com.dortanor.xtv.data.network.PlaybackUrlPolicy
import com.dortanor.xtv.data.network.SeriesCatalogDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeResponseDto
import com.dortanor.xtv.data.network.decodeCollectionSummaries
import com.dortanor.xtv.data.network.toLiveEvent
import com.dortanor.xtv.data.profiles.ActiveProfileScope
import com.dortanor.xtv.data.security.AdultAccessSession
import com.dortanor.xtv.performance.PlaybackCapabilityCollector
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import retrofit2.HttpException

class ContentRepositoryImpl(
    internal val gateway: ContentGatewayV2,
    internal val channelDao: ChannelDao,
    private val vodPages: VodPageCache = VodPageCache(VodPageCache.MemoryStore()),
) : ContentRepository {

    /**
     * Builds the repository with the default VodPageCache, which keeps VOD pages in memory only.
     */
    constructor(
        gateway: ContentGatewayV2,
        database: AppDatabase
    ) : this(gateway, database.channelDao())

    /**
     * Builds the repository with VOD pages stored on disk under cacheDir/vod_pages_v2, so cached
     * catalogue pages can outlive the process.
     */
    constructor(
        gateway: ContentGatewayV2,
        database: AppDatabase,
        cacheDir: File,
    ) : this(
        gateway = gateway,
        channelDao = database.channelDao(),
        vodPages = VodPageCache(
            VodPageCache.FileStore(
                File(cacheDir, "vod_pages_v2"),
            ),
        ),
    )

    // VOD cache scope: cache account plus the active profile ("-" when none).
    private val vodScope: String
        get() = "${cacheAccount()}|${ActiveProfileScope.id ?: "-"}"
    /**
     * Holds the last home feed, which getHomeFeed returns when a later load fails.
     */
    private val homeFeedCache = CatalogCache<HomeFeedResponseDto>()
    /**
     * Holds the first movie page for the home screen, read and written through cachedTitles under
     * the key "movies".
     */
    private val homeMovieCache = CatalogCache<List<Title>>()
    private val homeSeriesCache = CatalogCache<List<Title>>()
    /**
     * Maps an episode id to its series id. getSeriesInfo fills it, and the episode and VOD ticket
     * requests read it for their seriesId field.
     */
    private val seriesIdByEpisode = ConcurrentHashMap<String, String>()
    /**
     * Prefix that marks a live id as canonical. isCanonical, rawCanonicalId and asCanonicalId are
     * the only helpers that add or strip it.
     */
    private val canonicalPrefix = "canonical:"
    private var canonicalSectionIds: Set<String> = emptySet()
    /**
     * Maps a ticket playback URL to its feedback token, so a later failure report for that URL can
     * send FAILURE feedback. getLivePlaybackUrl keeps it to at most 32 entries.
     */
    private val feedbackByPlaybackUrl = ConcurrentHashMap<String, String>()
    // Momento del último refresco completo del catálogo live.
    @Volatile internal var liveCatalogRefreshedAt = 0L
    /** Catálogo live “fresco” durante 2 min. */
    internal val LIVE_CATALOG_FRESH_MS = 120_000L
    /**
     * Guard that lets only one background catalogue refresh run at a time. It is set by
     * compareAndSet and reset in a finally block.
     */
    private val liveCatalogRefreshing = AtomicBoolean(false)
    /**
     * Scope for ticket prefetching and catalogue refreshes. The SupervisorJob keeps one failed
     * child from cancelling the others, and the work runs on the IO dispatcher.
     */
    private val liveTicketScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Ticket cache whose loads all go through fetchLiveTicket, so canonical routing and the
     * variant fallback apply to both prefetched and on-demand tickets.
     */
    private val liveTickets = LiveTicketCache(liveTicketScope) { contentId -> fetchLiveTicket(contentId) }
    // Canales cuyo URL directo validado falló en el reproductor: se reanudan
    // con ticket.
    private val directLiveFailed = ConcurrentHashMap.newKeySet<String>()
    /**
     * Direct URLs handed out by getLivePlaybackUrl. reportLivePlaybackFailure removes a URL from
     * here to tell a failed direct stream from a failed ticket stream.
     */
    private val directLiveUrls = ConcurrentHashMap.newKeySet<String>()
    // Raíles de plataforma que SÍ cargaron, por lado (movie/series). Si el
    // backend tropieza, mostramos éstos y no dejamos al usuario sin nada.
    private val lastGoodPlatformRails = ConcurrentHashMap<Boolean, List<CategoryDto>>()
    /**
     * VOD content ids whose direct URL failed. While an id is listed, getMoviePlaybackUrl and
     * getEpisodePlaybackUrl skip the direct URL for it.
     */
    private val directVodFailed = ConcurrentHashMap.newKeySet<String>()

    // Catalogue caches are keyed per device.
    internal fun cacheAccount() = "device"

    /**
     * Returns the network feed when the gateway returns one, and writes it to the cache with the
     * same timestamp that was used for the read.
     */
    override suspend fun getHomeFeed(): HomeFeedResponseDto? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The last good feed backs up a failed load; with no cached copy the
        // load fails.
        val cached = homeFeedCache.read(cacheAccount(), "home", now, 30_000L)
        try {
            gateway.getHomeFeed()?.also { feed ->
                homeFeedCache.write(cacheAccount(), "home", feed, null, now)
            } ?: cached.value
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only a cache MISS turns a failure into IllegalStateException; any other freshness
            // returns the cached value, even an old one.
            if (cached.freshness == CacheFreshness.MISS) throw IllegalStateException("home-feed-unavailable")
            cached.value
        }
    }

    override suspend fun getClientHeroes(): List<HomeCampaignDto> = gateway.getClientHeroes()

    /**
     * Eventos del Home Deportes desde la superficie XCE, como página de Live
     * Experience. Sin superficie publicada (404/503) devuelve null.
     */
    override suspend fun getLiveExperienceHome(): LiveExperiencePageDto? {
        return try {
            val sports = gateway.getHomeSportsPresentation()
            check(
                sports.schemaVersion == "xce-sports-surfaces/1" &&
                    sports.surface == "HOME" &&
                    sports.generation.isNotBlank()
            )
            // Drops items with a blank channel id or no source options, and turns each remaining
            // item into an EVENT row under the XTV_EVENTS category.
            val rows = sports.items
                .filter { it.channel.id.isNotBlank() && it.sourceOptions.isNotEmpty() }
                .map {
                    LiveExperienceRowDto(
                        kind = "EVENT",
                        key = it.eventId,
                        categoryId = "XTV_EVENTS",
                        event = it.toLiveEvent(),
                    )
                }
            // The surface generation is used as both snapshotId and scopeVersion of the page.
            LiveExperiencePageDto(
                schemaVersion = "xce-live-experience/1",
                snapshotId = sports.generation,
                scopeVersion = sports.generation,
                serverTimeUtc = sports.serverTimeUtc,
                items = rows,
            )
        } catch (error: HttpException) {
            if (error.code() == 404 || error.code() == 503) null else throw error
        }
    }

    /**
     * Loads the first 20 movies, removes duplicate ids before mapping to Title, and keeps the
     * result cached for 30 seconds through cachedTitles.
     */
    override suspend fun getHomeMovies(): List<Title> = cachedTitles(homeMovieCache, "movies") {
        gateway.getMovies(page = 1, limit = 20).items
            .distinctBy(MovieCatalogDto::id)
            .map { it.toTitle() }
    }

    /**
     * Same path as getHomeMovies, but the first series page is limited to 12 items.
     */
    override suspend fun getHomeSeries(): List<Title> = cachedTitles(homeSeriesCache, "series") {
        gateway.getSeries(page = 1, limit = 12).items
            .distinctBy(SeriesCatalogDto::id)
            .map { it.toTitle() }
    }

    // Canales del Home desde Live Experience; sin sección (404) = lista vacía.
    override suspend fun getHomeChannels(): List<ChannelEntity> = try {
        gateway.getLiveExperience("ALL_CHANNELS", limit = 12).items
            .also(LiveVariantRegistry::remember)
            .mapNotNull { if (it.kind == "CHANNEL") it.channel else null }
    } catch (error: CancellationException) {
        throw error
    } catch (error: HttpException) {
        if (error.code() == 404) emptyList() else throw error
    }

    /**
     * Builds highlights from getHomeChannels without a programme lookup, so currentProgram is
     * always null, and errors from getHomeChannels reach the caller.
     */
    override suspend fun getHomeLiveHighlights(): List<HomeLiveHighlight> =
        getHomeChannels().map { channel ->
            HomeLiveHighlight(
                streamId = channel.streamId,
                name = channel.name,
                logoUrl = channel.logoUrl,
                currentProgram = null,
            )
        }

    private fun isCanonical(id: String) = id.startsWith(canonicalPrefix)
    private fun rawCanonicalId(id: String) = id.removePrefix(canonicalPrefix)
    /**
     * Idempotent: "123" becomes "canonical:123", and "canonical:123" is returned unchanged.
     * rawCanonicalId returns a non-canonical id unchanged.
     */
    private fun asCanonicalId(id: String) = if (isCanonical(id)) id else canonicalPrefix + id

    /**
     * The channel category comes from the given section, then from the DTO's primary section, then
     * "ALL_CHANNELS".
     */
    private fun CanonicalLiveChannelDto.toChannel(sectionId: String?) = ChannelEntity(
        streamId = asCanonicalId(id), name = name, logoUrl = icon,
        categoryId = sectionId ?: primarySectionId ?: "ALL_CHANNELS",
    )

    override suspend fun getLiveCategories(): List<CategoryDto> = gateway.getLiveCategories()

    /**
     * Refresca el catálogo live completo en segundo plano; solo una ejecución
     * a la vez. Una respuesta vacía no reemplaza la caché.
     */
    internal fun refreshLiveCatalogInBackground() {
        if (!liveCatalogRefreshing.compareAndSet(false, true)) return
        liveTicketScope.launch {
            try {
                val fresh = gateway.getLiveChannels(null)
                if (fresh.isNotEmpty()) {
                    channelDao.replaceCatalog(fresh)
                    liveCatalogRefreshedAt = System.currentTimeMillis()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            } finally {
                liveCatalogRefreshing.set(false)
            }
        }
    }

    /**
     * Channels are read from the DAO first. The gateway is called in the foreground only when the
     * DAO has nothing for the requested scope.
     */
    override suspend fun getLiveChannels(categoryId: String?): List<ChannelEntity> =
        withContext(Dispatchers.IO) {
            // Caché primero: fresca se sirve tal cual; caducada se sirve y se
            // reconcilia en segundo plano.
            val catalogScope = categoryId ?: "ALL_CHANNELS"
            val cached = channelDao.getChannels(catalogScope)
            // liveCatalogRefreshedAt starts at 0, so the first call always sees a stale age.
            // Example: a refresh at 1_000_000 ms read at 1_100_000 ms is 100_000 ms old and fresh;
            // read at 1_130_000 ms it is 130_000 ms old, so it is returned and a background
            // refresh starts.
            val ageMs = System.currentTimeMillis() - liveCatalogRefreshedAt
            if (cached.isNotEmpty() && ageMs < LIVE_CATALOG_FRESH_MS) return@withContext cached
            if (cached.isNotEmpty()) {
                refreshLiveCatalogInBackground()
                return@withContext cached
            }
            val live = gateway.getLiveChannels(categoryId)
            // Only a full-catalogue fetch (null category) is written to the DAO and updates the
            // refresh time; a per-category fetch is only returned.
            if (categoryId == null && live.isNotEmpty()) {
                channelDao.replaceCatalog(live)
                liveCatalogRefreshedAt = System.currentTimeMillis()
            }
            live
        }

    /**
     * Pages canonical sections 30 items at a time, keeping at most 120 items loaded, and maps each
     * channel with this section id as its category.
     */
    override fun getLiveSectionChannels(categoryId: String): Flow<PagingData<ChannelEntity>> =
        Pager(
            PagingConfig(pageSize = 30, enablePlaceholders = false, maxSize = 120),
        ) {
            // Sección canónica paginada; los IDs se mapean al formato canonical:.
            LiveSectionPagingSource(gateway, categoryId, canonical = true) { it.toChannel(categoryId) }
        }.flow

    override suspend fun getLiveEpg(streamId: String, limit: Int): List<LiveEpgProgramDto> {
        // Canonical ids go to the canonical EPG endpoint without their prefix; other ids go to the
        // regular EPG endpoint unchanged.
        val programs = if (!isCanonical(streamId)) gateway.getLiveEpg(streamId, limit)
        else gateway.getCanonicalLiveEpg(rawCanonicalId(streamId), limit)
        return programs.map { it.normalizedEpg() }
    }

    /** Precalienta tickets live. */
    override fun prefetchLiveTickets(contentIds: List<String>) {
        // Con el dispositivo validado, los canales no canónicos abren por URL
        // directa: solo se precalientan los canónicos.
        val candidates = if (DeviceValidatedProvider.validated) {
            // On a validated device getLivePlaybackUrl returns a direct URL for non-canonical ids,
            // so a ticket for them would normally not be used.
            contentIds.filter { isCanonical(it) }
        } else contentIds
        liveTickets.prefetch(candidates)
    }

    /**
     * Returns the first URL that applies: a direct TS for a validated, non-canonical channel whose
     * direct stream has not failed, otherwise a ticket URL or the URL chosen by PlaybackUrlPolicy.
     */
    override suspend fun getLivePlaybackUrl(contentId: String): String {
        // URL directa validada por dispositivo primero; si no, ticket. El
        // ticket queda cacheado como último recurso por si el directo falla en
        // el reproductor.
        if (!isCanonical(contentId) &&
            DeviceValidatedProvider.validated && !directLiveFailed.contains(contentId)
        ) {
            // When liveTs returns null there is no direct URL, and the channel goes on to the
            // ticket path.
            DeviceValidatedProvider.liveTs(contentId)?.let {
                // Recording the URL lets reportLivePlaybackFailure recognise a failure of this
                // direct stream.
                directLiveUrls += it
                Log.i("XTV_PLAYBACK", "live_direct_url channel=$contentId")
                return it
            }
        }
        // The ticket comes from liveTickets, which may return one loaded earlier by prefetch or
        // loads it through fetchLiveTicket.
        val ticket = liveTickets.take(contentId)
        ticket.feedbackToken?.takeIf(String::isNotBlank)?.let { token ->
            if (feedbackByPlaybackUrl.size >= 32) feedbackByPlaybackUrl.clear()
            feedbackByPlaybackUrl[ticket.playbackUrl] = token
        }
        // La política puede preferir el TS directo del dispositivo para el
        // arranque mientras el directo no haya fallado.
        return PlaybackUrlPolicy.choose(
            apiUrl = ticket.playbackUrl,
            localTs = DeviceValidatedProvider.liveTs(rawCanonicalId(contentId)),
            accountValidated = DeviceValidatedProvider.validated &&
                !directLiveFailed.contains(contentId),
        ).also { if (it != ticket.playbackUrl) directLiveUrls += it }
    }

    /**
     * Canonical ids request a canonical candidate; other ids request a regular ticket for the
     * registered variant. Both return a LiveTicket holding the playback URL and feedback token.
     */
    private suspend fun fetchLiveTicket(contentId: String): LiveTicket =
        if (isCanonical(contentId)) gateway.createCanonicalLiveCandidate(
            CanonicalLiveCandidateRequest(
                rawCanonicalId(contentId),
                playbackProfile = PlaybackCapabilityCollector.currentSnapshot(),
            ),
        ).let { LiveTicket(it.playbackUrl, it.feedbackToken) }
        else {
            // Variante resuelta del registro con fallback al id crudo si el
            // servidor rechaza la variante con 404.
            val variant = LiveVariantRegistry.resolve(contentId)
            // Retries only once, and only on a 404 when the variant differs from the id. Example:
            // "123" resolved to variant "123_hd" gets a 404, so the request is repeated with
            // "123". When the variant is "123" itself, the 404 reaches the caller.
            try {
                fetchLiveTicketCandidate(contentId, variant)
            } catch (error: HttpException) {
                if (variant == contentId || error.code() != 404) throw error
                fetchLiveTicketCandidate(contentId, contentId)
            }.let { LiveTicket(it.playbackUrl, it.feedbackToken) }
        }

    private suspend fun fetchLiveTicketCandidate(contentId: String, variant: String) =
        gateway.getLivePlaybackTicket(
            PlaybackTicketRequest(
                contentId = contentId,
                streamId = variant,
                playbackProfile = PlaybackCapabilityCollector.currentSnapshot(),
            ),
        )

    /**
     * True when the URL has a stored feedback token or was handed out as a direct URL, which are
     * the two cases reportLivePlaybackFailure handles.
     */
    override fun hasLivePlaybackFeedback(playbackUrl: String): Boolean =
        feedbackByPlaybackUrl.containsKey(playbackUrl) || directLiveUrls.contains(playbackUrl)

    /**
     * Returns true when a direct failure was recorded or FAILURE feedback was sent. Returns false
     * when the URL has no token or the feedback call fails.
     */
    override suspend fun reportLivePlaybackFailure(contentId: String, playbackUrl: String): Boolean {
        // The ticket is invalidated first, so whichever path follows, the next playback attempt
        // does not reuse the failed ticket.
        liveTickets.invalidate(contentId) // el ticket cacheado se descarta
        // Si el fallo fue en un TS directo no hay token de feedback: se marca
        // el canal como "directo caído" para que el próximo intento use ticket.
        if (directLiveUrls.remove(playbackUrl)) {
            directLiveFailed.add(contentId)
            Log.w("XTV_PLAYBACK", "live_direct_failed channel=$contentId; fallback to ticket")
            return true
        }
        directLiveFailed.remove(contentId) // el fallo fue del ticket: el directo vuelve a permitirse
        // Removing the token means each ticket URL reports at most one failure.
        val feedbackToken = feedbackByPlaybackUrl.remove(playbackUrl) ?: return false
        return try {
            val request = CanonicalFeedbackRequest(feedbackToken, "FAILURE")
            if (isCanonical(contentId)) gateway.sendCanonicalLiveFeedback(request)
            else gateway.sendLivePlaybackFeedback(request)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Shared 30-second cache path for the home rows. The cache is read before loading, a
     * successful load is written back, and a failed load returns the cached value unless the read
     * was a MISS.
     */
    private suspend fun cachedTitles(
        cache: CatalogCache<List<Title>>,
        key: String,
        load: suspend () -> List<Title>,
    ): List<Title> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val read = cache.read(cacheAccount(), key, now, 30_000L)
        runCatching { load().also { cache.write(cacheAccount(), key, it, null, now) } }
            .getOrElse { error ->
                // A cache miss has no fallback.
                if (read.freshness == CacheFreshness.MISS) throw error
                read.value!!
            }
    }

    override suspend fun getMovieCategories(): List<CategoryDto> = gateway.getMovieCategories()

    /**
     * Shared by the movie and series platform rails. The series flag selects the gateway call, the
     * expected kind ("SERIES" or "MOVIE") and the lastGoodPlatformRails slot.
     */
    private suspend fun getCollectionCategories(series: Boolean): List<CategoryDto> = try {
        // Rails are derived from the backend collections on every load; only
        // non-empty collections of the requested kind become rails.
        val summaries = decodeCollectionSummaries(
            if (series) gateway.getSeriesCollections() else gateway.getMovieCollections()
        )
        val rails = summaries
            .filter { it.titleCount > 0 && it.kind == if (series) "SERIES" else "MOVIE" }
            .map { CategoryDto(id = "xtv-collection:${it.collectionId}", name = it.displayName) }
        android.util.Log.i(
            "XTV_RAILS",
            "platform collections series=$series total=${summaries.size} rails=${rails.size}",
        )
        // Good load: remember it so a later hiccup can fall back to these.
        if (rails.isNotEmpty()) lastGoodPlatformRails[series] = rails
        rails
    } catch (error: CancellationException) {
        throw error
    } catch (error: HttpException) {
        // Auth/authorization failures are real and must surface (re-auth),
        // never masked as an empty rail set.
        if (error.code() == 401 || error.code() == 403) throw error
        android.util.Log.w("XTV_RAILS", "platform collections series=$series http=${error.code()}; using last good")
        // Any other HTTP code returns the last good rails for this side, or an empty list if none
        // has loaded yet.
        lastGoodPlatformRails[series] ?: emptyList()
    } catch (error: Exception) {
        // Network/transient: fall back to the last set that loaded (per side).
        android.util.Log.w("XTV_RAILS", "platform collections series=$series failed: ${error.javaClass.simpleName}; using last good")
        lastGoodPlatformRails[series] ?: emptyList()
    }

    // Platform rails come from the backend collections.
    override suspend fun getMoviePlatformCategories(): List<CategoryDto> = getCollectionCategories(series = false)

    // Collection rails page through the backend relation; everything else
    // pages through the cached cursor catalogue.
    override fun getMovies(categoryId: String?, search: String?): Flow<PagingData<Title>> =
        Pager(vodCatalogPagingConfig) {
            // The prefix is stripped before the id is passed as collectionId. Any other category,
            // including null, pages the cached catalogue.
            if (categoryId?.startsWith("xtv-collection:") == true) {
                CollectionTitlesPagingSource(
                    gateway = gateway,
                    collectionId = categoryId.removePrefix("xtv-collection:"),
                    isSeries = false,
                    search = search,
                )
            } else VodCursorPagingSource(
                cache = vodPages,
                prefix = VodPageCache.prefixOf(vodScope, "movies", categoryId, search),
                serializer = PagedResponse.serializer(MovieCatalogDto.serializer()),
                idOf = MovieCatalogDto::id,
                toTitle = MovieCatalogDto::toTitle,
                fetch = { cursor -> fetchMoviePage(categoryId, search, cursor) },
            )
        }.flow

    override suspend fun getMovieDetail(contentId: String): Title =
        gateway.getMovieDetail(contentId).toTitle()

    /**
     * Warms the unfiltered movie catalogue and then the series catalogue. Each step only returns
     * early or swallows its own failures, so a movie failure does not stop the series warm-up.
     */
    override suspend fun prewarmVodCatalog() = withContext(Dispatchers.IO) {
        warmVodCatalog("movies", PagedResponse.serializer(MovieCatalogDto.serializer()), MovieCatalogDto::id, { prewarmMoviePage() })
        warmVodCatalog("series", PagedResponse.serializer(SeriesCatalogDto.serializer()), SeriesCatalogDto::id, { prewarmSeriesPage() })
    }

    private suspend fun <T> warmVodCatalog(
        kind: String,
        serializer: KSerializer<PagedResponse<T>>,
        idOf: (T) -> String,
        loadPage: suspend () -> PagedResponse<T>,
    ) {
        // Only the complete unfiltered catalog qualifies as "from zero".
        val prefix = VodPageCache.prefixOf(vodScope, kind, null, null)
        // A null cursor selects the first-page key of the unfiltered catalogue.
        val key = VodPageCache.keyOf(prefix, null)
        // When the first page is already Fresh, nothing is fetched.
        if (vodPages.read(key) is VodPageCache.Read.Fresh) return
        val first = try {
            loadPage()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        // Una página que declara más resultados sin cursor de continuación, o
        // con IDs vacíos, no se guarda como catálogo sellado.
        if (
            (first.hasMore && first.nextCursor.isNullOrBlank()) ||
            first.items.any { idOf(it).isBlank() }
        ) return
        try {
            // The first page is written as JSON with its catalogVersion and firstPage = true;
            // write failures other than cancellation are ignored.
            vodPages.write(
                prefix = prefix,
                key = key,
                payload = Json { ignoreUnknownKeys = true }.encodeToString(serializer, first),
                catalogVersion = first.catalogVersion,
                firstPage = true,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * Once 128 ids are held the whole set is cleared before adding. Apart from that clear, nothing
     * in this class removes an id.
     */
    override fun markDirectVodFailed(contentId: String) {
        if (directVodFailed.size >= 128) directVodFailed.clear()
        directVodFailed += contentId
    }

    // TS directo cuando el dispositivo está validado y el directo no falló;
    // en cualquier otro caso, flujo por ticket.
    override suspend fun getMoviePlaybackUrl(contentId: String, extension: String): String {
        if (DeviceValidatedProvider.validated && !directVodFailed.contains(contentId)) {
            DeviceValidatedProvider.vodUrl("movie", contentId, extension)?.let {
                android.util.Log.i("XTV_PLAYBACK", "vod_direct_url kind=movie")
                return it
            }
        }
        // Ticket fallback. A blank extension is sent as "mp4", and the content id is also used as
        // the stream id.
        return gateway.getMoviePlaybackTicket(
            PlaybackTicketRequest(
                contentId = contentId,
                streamId = contentId,
                extension = extension.ifBlank { "mp4" },
                playbackProfile = PlaybackCapabilityCollector.currentSnapshot(),
            ),
        ).playbackUrl
    }

    /**
     * Asks for a ticket only as an authorization probe and discards the URL. Returns true on
     * success or when the device is not validated.
     */
    override suspend fun verifyPlaybackAllowed(series: Boolean, contentId: String, extension: String): Boolean {
        // Sin dispositivo validado no hay pre-autorización: se permite.
        if (!DeviceValidatedProvider.validated) return true
        return try {
            val request = PlaybackTicketRequest(
                contentId = contentId,
                streamId = contentId,
                episodeId = if (series) contentId else null,
                seriesId = if (series) seriesIdByEpisode[contentId] else null,
                extension = extension.ifBlank { "mp4" },
                playbackProfile = PlaybackCapabilityCollector.currentSnapshot(),
            )
            if (series) gateway.getSeriesPlaybackTicket(request) else gateway.getMoviePlaybackTicket(request)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            // Solo 401/403/423/451 deniegan; otros códigos no bloquean.
            val denied = error.code() in setOf(401, 403, 423, 451)
            android.util.Log.w("XTV_PLAYBACK", "vod_authorize http=${error.code()} denied=$denied")
            !denied
        } catch (error: Exception) {
            // Los errores de red no deniegan.
            true
        }
    }

    override suspend fun getSeriesCategories(): List<CategoryDto> = gateway.getSeriesCategories()
    override suspend fun getSeriesPlatformCategories(): List<CategoryDto> = getCollectionCategories(series = true)

    /**
     * Same routing as getMovies, with isSeries = true and the "series" cache prefix.
     */
    override fun getSeries(categoryId: String?, search: String?): Flow<PagingData<Title>> =
        Pager(vodCatalogPagingConfig) {
            if (categoryId?.startsWith("xtv-collection:") == true) {
                CollectionTitlesPagingSource(
                    gateway = gateway,
                    collectionId = categoryId.removePrefix("xtv-collection:"),
                    isSeries = true,
                    search = search,
                )
            } else VodCursorPagingSource(
                cache = vodPages,
                prefix = VodPageCache.prefixOf(vodScope, "series", categoryId, search),
                serializer = PagedResponse.serializer(SeriesCatalogDto.serializer()),
                idOf = SeriesCatalogDto::id,
                toTitle = SeriesCatalogDto::toTitle,
                fetch = { cursor -> fetchSeriesPage(categoryId, search, cursor) },
            )
        }.flow

    override suspend fun getSeriesDetail(contentId: String): Title =
        getSeriesInfo(contentId).toTitle()

    /**
     * Normalizes the series text, artwork and numbers for display. A rating that does not parse
     * and a year of 0 or less become null, and a blank episode still becomes null.
     */
    override suspend fun getSeriesInfo(contentId: String): SeriesDetailDto {
        val detail = gateway.getSeriesDetail(contentId)
        val series = detail.toTitle()
        // Ficha y episodios normalizados para presentación; cada episodio se
        // asocia a su serie para los tickets posteriores.
        val normalized = detail.copy(
            name = series.title,
            plot = series.overview,
            poster = series.poster,
            cover = series.poster,
            backdrop = series.backdrop,
            rating = series.rating.toDoubleOrNull(),
            genres = series.genres,
            year = series.year.takeIf { it > 0 },
            cast = series.cast,
            director = series.director,
            seasons = detail.seasons.map { season ->
                season.copy(
                    episodes = season.episodes.map { episode ->
                        episode.copy(
                            title = readableEpisodeTitle(episode.title, series.title),
                            plot = episode.plot?.let(::readableMetadata),
                            still = artworkUrl(episode.still).ifBlank { null },
                        )
                    },
                )
            },
        )
        // The map is cleared once it holds more than 4,096 entries, and only then refilled, so the
        // episodes of the series just loaded are always present.
        if (seriesIdByEpisode.size > 4_096) seriesIdByEpisode.clear()
        normalized.seasons.forEach { season ->
            season.episodes.forEach { episode -> seriesIdByEpisode[episode.id] = normalized.id }
        }
        return normalized
    }

    // TS directo cuando el dispositivo está validado, igual que películas; el
    // ticket es el último recurso.
    override suspend fun getEpisodePlaybackUrl(episodeId: String, extension: String): String {
        // A blank id is rejected with IllegalArgumentException before any direct URL or ticket is
        // tried.
        require(episodeId.isNotBlank()) { "episodeId is required" }
        if (DeviceValidatedProvider.validated && !directVodFailed.contains(episodeId)) {
            DeviceValidatedProvider.vodUrl("series", episodeId, extension)?.let {
                android.util.Log.i("XTV_PLAYBACK", "vod_direct_url kind=series")
                return it
            }
        }
        // The extension is sent as given; this path does not replace a blank extension with "mp4".
        return gateway.getSeriesPlaybackTicket(
            PlaybackTicketRequest(
                contentId = episodeId,
                streamId = episodeId,
                episodeId = episodeId,
                seriesId = seriesIdByEpisode[episodeId],
                extension = extension,
                playbackProfile = PlaybackCapabilityCollector.currentSnapshot(),
            ),
        ).playbackUrl
    }

    // ── Deportes ─────────────────────────────────

    override suspend fun getSportsHome(): SportsHomeResponseDto {
        // Adds the canonical prefix to channel ids and event channel ids, so the live playback and
        // EPG calls send them to the canonical endpoints.
        val home = gateway.getSportsHome()
        return home.copy(
            channels = home.channels.map { it.copy(id = asCanonicalId(it.id)) },
            liveEvents = home.liveEvents.map { event ->
                event.copy(liveChannelId = event.liveChannelId?.let(::asCanonicalId))
            },
            upcomingEvents = home.upcomingEvents.map { event ->
                event.copy(liveChannelId = event.liveChannelId?.let(::asCanonicalId))
            },
        )
    }

    /**
     * Agenda Arena como lista plana, un evento por id. Se pagina (máx. 40
     * páginas) dentro de una única generación.
     */
    override suspend fun getArenaPresentation(): List<SportsEventDto> {
        // LinkedHashMap keyed by event id: a repeated id keeps its first position and takes the
        // data from the later page.
        val events = linkedMapOf<String, SportsEventDto>()
        var cursor: String? = null
        var generation: String? = null
        repeat(40) {
            val page = gateway.getArenaPresentation(cursor = cursor)
            check(
                page.schemaVersion == "xce-sports-surfaces/1" &&
                    page.surface == "ARENA" &&
                    page.generation.isNotBlank()
            )
            if (generation == null) generation = page.generation
            // A change of generation between pages throws IllegalStateException instead of mixing
            // two agendas.
            check(generation == page.generation) { "La agenda cambió durante la paginación" }
            page.items.forEach { item ->
                val playback = item.playback ?: return@forEach
                val channelId = playback.channelId?.takeIf(String::isNotBlank) ?: return@forEach
                val kickoff = item.kickoffUtc ?: return@forEach
                val assets = item.identityAssets
                val eventPhoto = assets?.eventPhoto ?: assets?.abstractArtwork
                events[item.eventId] = SportsEventDto(
                    eventId = item.eventId,
                    sport = item.sport,
                    competition = item.competition,
                    title = item.title,
                    startTime = kickoff,
                    state = when {
                        // ON_AIR with confirmed playback is LIVE. A kickoff at or before now is
                        // STARTED, and a kickoff that cannot be parsed falls through to UPCOMING.
                        item.status == "ON_AIR" && playback.confirmed -> "LIVE"
                        runCatching { Instant.parse(kickoff).toEpochMilli() <= System.currentTimeMillis() }.getOrDefault(false) -> "STARTED"
                        else -> "UPCOMING"
                    },
                    liveChannelId = asCanonicalId(channelId),
                    playable = playback.confirmed,
                    editorialTier = item.tier,
                    editorialPriority = item.region,
                    editorialCountry = item.country,
                    home = item.teams?.home,
                    away = item.teams?.away,
                    homeBadgeUrl = assets?.homeTeamBadge?.url,
                    awayBadgeUrl = assets?.awayTeamBadge?.url,
                    competitionBadgeUrl = assets?.competitionLogo?.url,
                    heroImageUrl = eventPhoto?.url,
                    heroArtworkKind = if (assets?.eventPhoto != null) "VERIFIED_EVENT_IMAGE" else "XTV_COMPOSITION",
                )
            }
            // Only a null cursor ends paging; when all 40 pages still have a cursor, the call
            // fails below.
            cursor = page.nextCursor
            if (cursor == null) return events.values.toList()
        }
        error("La agenda excede el límite de páginas")
    }

    /**
     * Agenda Sports72 completa de una sola generación, leída por páginas de
     * 200 eventos (máx. 40 páginas). Descarta eventos cancelados, aplazados o
     * terminados y los que empezaron hace 6 h o más.
     */
    override suspend fun getSports72Agenda(): List<SportsEventDto> {
        val events = linkedMapOf<String, SportsEventDto>()
        var cursor: String? = null
        var complete = false
        var generation: String? = null
        // Reads up to 40 pages of 200 events, at most 8,000 events, and checks the contract and
        // generation on each page.
        for (pageIndex in 0 until 40) {
            val page = gateway.getSports72Agenda(view = "CATALOG", limit = 200, cursor = cursor)
            check(page.schemaVersion == "xtv-sports-agenda72/1" && page.generation.isNotBlank()) {
                "Contrato Sports72 inválido"
            }
            if (generation == null) generation = page.generation
            check(generation == page.generation) { "La autoridad editorial cambió durante la lectura de Sports72" }
            val now = System.currentTimeMillis()
            page.events.forEach { event ->
                if (event.id.isBlank()) return@forEach
                // The start time is the fixture start, or the transmission start if there is none.
                // When neither parses, the empty fallback fails to parse and the event is skipped.
                val eventStartMs = runCatching {
                    Instant.parse(
                        event.fixtureStartUtc
                            ?: event.transmissionStartsAt
                            ?: ""
                    ).toEpochMilli()
                }.getOrNull() ?: return@forEach
                if (event.status.uppercase(Locale.ROOT) in setOf("CANCELLED", "POSTPONED", "CANC", "PST", "FINISHED", "FT", "AET", "PEN")) return@forEach
                // Example: an event starting at 12:00 UTC has a window ending at 18:00. At 17:59
                // it is kept and STARTED; at 18:00 it is dropped.
                val windowEndMs = eventStartMs + 6 * 3_600_000L
                if (windowEndMs <= now) return@forEach
                // The first available source with a stream id gives the live channel; without one
                // the event is listed but not playable.
                val liveSource = event.sources.firstOrNull { it.available && !it.streamId.isNullOrBlank() }
                val playbackStartResolved = eventStartMs <= now && windowEndMs > now
                events[event.id] = SportsEventDto(
                    eventId = event.id,
                    sport = event.sport,
                    competition = event.competition,
                    title = event.title,
                    startTime = event.fixtureStartUtc ?: event.transmissionStartsAt ?: "", state = when {
                        event.status == "ON_AIR" && event.playbackConfirmed -> "LIVE"
                        playbackStartResolved -> "STARTED"
                        else -> "UPCOMING"
                    },
                    liveChannelId = liveSource?.streamId?.let(::asCanonicalId),
                    playable = playbackStartResolved && liveSource != null,
                    editorialTier = event.editorialTier,
                    editorialPriority = event.editorialPriority,
                    editorialCountry = event.editorialCountry,
                    home = event.teams?.home,
                    away = event.teams?.away,
                    homeBadgeUrl = event.teams?.homeBadgeUrl,
                    awayBadgeUrl = event.teams?.awayBadgeUrl,
                    competitionBadgeUrl = event.teams?.competitionBadgeUrl,
                    heroImageUrl = event.hero?.imageUrl,
                    heroArtworkKind = event.hero?.artworkKind,
                )
            }
            // La publicación solo se acepta completa: sin cursor siguiente.
            val next = page.nextCursor?.takeIf(String::isNotBlank)
            // A blank cursor also ends paging here, and only this exit marks the read as complete.
            if (next == null) {
                complete = true
                break
            }
            cursor = next
        }
        check(complete) { "Publicación Sports72 incompleta: demasiadas páginas" }
        // Logs only the first 12 characters of the generation along with the event count.
        android.util.Log.i(
            "XTV_S72_AUDIT",
            "completeGeneration=${generation?.take(12)} editorialEvents=${events.size}",
        )
        // Sorted by the startTime string, then PRIME or ESSENTIAL events first among equal times,
        // then by competition name.
        return events.values.sortedWith(
            compareBy<SportsEventDto> { it.startTime }
                .thenByDescending { event ->
                    event.editorialTier.equals("PRIME", ignoreCase = true) ||
                        event.editorialPriority.equals("PRIME", ignoreCase = true) ||
                        event.editorialPriority.equals("ESSENTIAL", ignoreCase = true)
                }
                .thenBy(SportsEventDto::competition),
        )
    }

    override suspend fun searchContent(query: String): List<Title> {
        return searchContentResult(query).items
    }

    override suspend fun searchContentResult(query: String): ContentSearchResult {
        // The query is trimmed before the length check: " a " becomes "a" (length 1) and returns
        // an empty result without a request.
        if (query.trim().length < 2) return ContentSearchResult(emptyList())
        return try {
            val response = gateway.searchContent(query.trim())
            // A schema mismatch throws IllegalStateException, which the HttpException handler
            // below does not catch.
            check(response.schemaVersion == "xtv-search/1") { "Unsupported search response" }
            response.items
                .mapNotNull { item ->
                    // Only movie, series and live results map to a Title.
                    when (item.kind) {
                        "MOVIE" -> "movie"
                        "SERIES" -> "series"
                        "LIVE" -> "live"
                        else -> null
                    }?.let { kind ->
                        Title(
                            id = if (kind == "live" && item.sourceKind != "PROVIDER") asCanonicalId(item.id) else item.id,
                            kind = kind,
                            title = item.title,
                            year = item.year ?: 0,
                            rating = item.rating?.toString() ?: "",
                            poster = item.poster ?: "",
                        ).normalizedVod()
                    }
                }
                .distinctBy { it.kind to it.id }
                .let { ContentSearchResult(it, response.partial) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            // Only 404, 405 and 501 use the fallback; any other HTTP error reaches the caller.
            if (error.code() !in listOf(404, 405, 501)) throw error
            // Servers without the global search endpoint fall back to the
            // catalogue search; the result is marked partial.
            (gateway.getMovies(page = 1, limit = 20, search = query)
                .items
                .map { it.toTitle() } +
                gateway.getSeries(page = 1, limit = 20, search = query)
                    .items
                    .map { it.toTitle() })
                .distinctBy { it.kind to it.id }
                .let { ContentSearchResult(it, partial = true) }
        }
    }

    /**
     * The session is unlocked only after the gateway call returns; if the call throws, no token is
     * stored.
     */
    override suspend fun unlockAdult(pin: String): AdultUnlockResponse =
        gateway.unlockAdult(AdultUnlockRequest(pin)).also {
            AdultAccessSession.unlock(it.token, it.expiresInSeconds)
        }
}
