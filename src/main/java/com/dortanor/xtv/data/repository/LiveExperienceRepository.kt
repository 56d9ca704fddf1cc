/*
 * Normalizes live channel text so search queries and channel names compare alike.
 */
package com.dortanor.xtv.data.repository

import android.os.SystemClock
import androidx.paging.Pager
import androidx.paging.PagingConfig
import com.dortanor.xtv.data.focusChannel
import com.dortanor.xtv.data.isPublishedEventsShelfRow
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.ContentGatewayV2
import com.dortanor.xtv.data.network.LiveEventDetailDto
import com.dortanor.xtv.data.network.LiveExperiencePageDto
import com.dortanor.xtv.data.network.LiveExperienceRowDto
import com.dortanor.xtv.data.publishedEventHasChannel
import com.dortanor.xtv.data.security.AdultAccessSession
import com.dortanor.xtv.data.security.isAdultCategory
import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Matches the combining marks that NFD splits off accented letters, so é becomes e plus a mark.
 */
private val liveSearchMarks = Regex("\\p{M}+")

private val liveSearchWhitespace = Regex("\\s+")

// Strips diacritics, lowercases, trims and collapses whitespace for search matching.
internal fun normalizeLiveChannelSearch(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(liveSearchMarks, "")
    .lowercase(Locale.ROOT)
    .trim()
    .replace(liveSearchWhitespace, " ")

/*
 * Loads live-experience pages from the gateway and publishes the latest accepted page, plus a map
 * of rows keyed by stream id, as state flows that a paging source feeds. Requests in the default
 * unfiltered 60-item shape go through a short-lived LRU reply cache keyed by session scope and
 * query. initialize() also keeps its first page as a seed that the first pager load can consume
 * once. A generation counter, bumped by each pager() call, makes accept() drop responses from
 * older sources, and a scope or snapshot change resets the row map and the variant registry.
 */
/**
 * sessionScope is read on every request and tags cache keys, the seed and pager ownership. The
 * default clockMillis is monotonic, so reply ages do not follow wall-clock changes.
 */
class LiveExperienceRepository(
    private val gateway: ContentGatewayV2,
    private val sessionScope: () -> String = { "legacy-session" },
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Session and cursor are part of the key, so a cached page is never served to another session
    // scope or for another page position.
    private data class CacheKey(
        val session: String,
        val category: String?,
        val moment: String,
        val sport: String?,
        val cursor: String?,
        val limit: Int,
    )
    // loadedAt comes from clockMillis and is compared only against that same clock in
    // cachedResponse.
    private data class CachedPage(val value: LiveExperiencePageDto, val loadedAt: Long)

    private val mutable = MutableStateFlow<LiveExperiencePageDto?>(null)
    val page = mutable.asStateFlow()
    // Keyed by the focus channel's streamId, so a later row for the same stream replaces the
    // earlier one.
    private val rowState = MutableStateFlow<Map<String, LiveExperienceRowDto>>(emptyMap())
    val rows = rowState.asStateFlow()
    // Bumped only when rows are pruned or the set of event rows changes. Ordinary page merges
    // never bump it.
    private val revision = MutableStateFlow(0L)
    val structuralRevision = revision.asStateFlow()
    private var seedPage: LiveExperiencePageDto? = null
    private var seedSavedAtMs = 0L
    private var seedSessionScope: String? = null
    // Incremented by each pager() call. accept() ignores any response tagged with an older value.
    private var generation = 0L
    private val seedGuard = Any()
    private val replyGuard = Any()

    // Access-ordered LRU cache holding at most 12 responses.
    private val replyCache =
        object : LinkedHashMap<CacheKey, CachedPage>(12, .75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<CacheKey, CachedPage>) = size > 12
        }

    // Only the default shape qualifies. livePage() with defaults is cached, but refreshMetadata's
    // limit of 100, the events category, adult categories and any request made while adult access
    // is valid always go to the gateway.
    private fun eligibleForCache(category: String?, moment: String, sport: String?, limit: Int) =
        limit == 60 &&
            moment == "ALL" &&
            sport == null &&
            category != "XTV_EVENTS" &&
            !isAdultCategory(category) &&
            !AdultAccessSession.hasValidAccess()

    // A cached response is served for up to 5 seconds, unless it has expired or the active scope/snapshot changed.
    private fun cachedResponse(key: CacheKey): LiveExperiencePageDto? =
        synchronized(replyGuard) {
            val cached = replyCache[key] ?: return null
            val age = clockMillis() - cached.loadedAt
            // A negative age is also rejected. For example, a page loaded at 1_000 and read at
            // 6_001 has an age of 5_001 and is evicted.
            if (age !in 0..5_000) {
                replyCache.remove(key)
                return null
            }
            // An unparseable expiresAt counts as no expiry. Unlike the age check, this one
            // compares against the wall clock.
            val expiresAt = cached.value.expiresAt
                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            if (expiresAt != null && expiresAt <= System.currentTimeMillis()) {
                replyCache.remove(key)
                return null
            }
            // If the published page has moved to another scope or snapshot, the cached reply
            // belongs to stale data. When nothing is published yet, this check is skipped.
            val active = mutable.value
            if (
                active != null &&
                (
                    active.scopeVersion != cached.value.scopeVersion ||
                        active.snapshotId != cached.value.snapshotId
                    )
            ) {
                replyCache.remove(key)
                return null
            }
            cached.value
        }

    private fun rememberResponse(key: CacheKey, value: LiveExperiencePageDto) =
        synchronized(replyGuard) { replyCache[key] = CachedPage(value, clockMillis()) }

    internal suspend fun livePage(
        categoryId: String? = null,
        moment: String = "ALL",
        sport: String? = null,
        cursor: String? = null,
        limit: Int = 60,
    ): LiveExperiencePageDto {
        val cacheable = eligibleForCache(categoryId, moment, sport, limit)
        val key =
            CacheKey(
                session = sessionScope(),
                category = categoryId,
                moment = moment,
                sport = sport,
                cursor = cursor,
                limit = limit,
            )
        if (cacheable) cachedResponse(key)?.let { return it }
        val response = fetchLivePage(categoryId, moment, sport, cursor, limit)
        if (cacheable && response.schemaVersion == "xce-live-experience/1") rememberResponse(key, response)
        return response
    }

    private suspend fun fetchLivePage(
        categoryId: String? = null,
        moment: String = "ALL",
        sport: String? = null,
        cursor: String? = null,
        limit: Int = 60,
    ): LiveExperiencePageDto =
        gateway.getLiveExperience(categoryId, moment, sport, cursor, limit).also {
            // Any other schema throws IllegalStateException, so callers of fetchLivePage only ever
            // receive this contract.
            check(it.schemaVersion == "xce-live-experience/1") {
                "Contrato Live Experience R02 inválido; no se permite catálogo alternativo."
            }
        }

    suspend fun initialize(): LiveExperiencePageDto {
        // The scope is captured before the fetch. If it changes meanwhile, the pager's seed
        // comparison fails and the seed is never used.
        val session = sessionScope()
        return livePage(limit = 60).also { first ->
            synchronized(seedGuard) {
                seedPage = first
                // elapsedRealtime is monotonic and matches the 5-second freshness test in pager().
                seedSavedAtMs = SystemClock.elapsedRealtime()
                seedSessionScope = session
            }
            // generation is read after the fetch returns, so this page passes accept's epoch test.
            accept(first, generation)
        }
    }

    private fun accept(
        value: LiveExperiencePageDto,
        epoch: Long,
        rowItems: List<LiveExperienceRowDto> = value.items,
    ) {
        if (epoch != generation || value.schemaVersion != "xce-live-experience/1") return
        val current = mutable.value
        val sameScope = current?.scopeVersion == value.scopeVersion
        val sameSnapshot = sameScope && current?.snapshotId == value.snapshotId
        // With nothing published yet, the first page counts as a new scope unless its own
        // scopeVersion is null.
        if (!sameSnapshot) {
            LiveVariantRegistry.clear()
        }
        LiveVariantRegistry.remember(rowItems)
        val now = System.currentTimeMillis()
        // Event rows are kept only while isPublishedEventsShelfRow holds. Rows without a
        // focus-channel streamId are dropped. Within one page, the last row for a stream wins.
        val incomingRows =
            rowItems
                .asSequence()
                .filter {
                    it.categoryId != "XTV_EVENTS" ||
                        it.isPublishedEventsShelfRow(now)
                }
                .mapNotNull { row -> row.focusChannel()?.streamId?.let { it to row } }
                .toMap()
        val baseRows = if (sameSnapshot) rowState.value else emptyMap()
        // Keys already present keep their map position but take the new row. takeLast keeps the
        // 400 most recently inserted streams: 380 existing plus 60 new distinct streams gives 440,
        // and the 40 oldest are dropped.
        rowState.value =
            (baseRows + incomingRows)
                .entries
                .toList()
                .takeLast(400)
                .associate { (streamId, row) -> streamId to row }
        // The page is set after the rows, so a page collector already sees the updated rows.
        mutable.value = value
    }

    fun pager(
        categoryId: String?,
        moment: String = "ALL",
        sport: String? = null,
        search: String? = null,
    ): Pager<String, ChannelEntity> {
        // Bumping before anything else makes accepts still in flight from earlier pagers, and
        // earlier refreshMetadata walks, be discarded.
        val sourceGeneration = ++generation
        rowState.value = emptyMap()
        // The owner is captured once, so sameSession turns false as soon as the session scope
        // changes.
        val sourceOwner = sessionScope()
        return Pager(
            PagingConfig(
                pageSize = 60,
                enablePlaceholders = false,
                maxSize = 180,
            ),
        ) {
            // pageSize matches the limit of 60 passed to livePage, which keeps these loads
            // cache-eligible. maxSize keeps at most three pages.
            LiveChannelPagingSource(
                categoryId = categoryId,
                search = search,
                fetch = { cursor ->
                    // The first unfiltered page loaded by initialize() is reused once if it is still fresh.
                    val seed =
                        synchronized(seedGuard) {
                            // Only the first page of an unfiltered, same-session source within 5
                            // seconds takes the seed, and it is cleared as it is taken so it is
                            // used once. search is not part of this test.
                            if (
                                categoryId == null &&
                                moment == "ALL" &&
                                sport == null &&
                                cursor == null &&
                                seedSessionScope == sessionScope() &&
                                SystemClock.elapsedRealtime() - seedSavedAtMs in 0..5_000
                            ) {
                                seedPage.also { seedPage = null }
                            } else {
                                null
                            }
                        }
                    seed ?: livePage(categoryId, moment, sport, cursor, 60)
                },
                accept = { response, rows -> accept(response, sourceGeneration, rows) },
                sessionStillCurrent = { sessionScope() == sourceOwner },
            )
        }
    }

    // Rows without an event are always kept. The method returns true only when something was
    // removed and the revision was bumped.
    fun pruneExpired(nowMillis: Long): Boolean {
        val current = rowState.value
        val retained =
            current
                .filterValues { it.event?.let { event -> publishedEventHasChannel(event, nowMillis) } ?: true }
        if (retained.size == current.size) return false
        rowState.value = retained
        revision.value += 1
        return true
    }

    suspend fun event(id: String): LiveEventDetailDto = gateway.getLiveEvent(id)

    suspend fun refreshEvents(moment: String, sport: String?) =
        refreshMetadata("XTV_EVENTS", moment, sport)

    suspend fun refreshMetadata(
        categoryId: String?,
        moment: String = "ALL",
        sport: String? = null,
    ) {
        // If pager() is called during the walk, the epoch check stops it before anything is
        // published.
        val epoch = generation
        val items = mutableListOf<LiveExperienceRowDto>()
        var cursor: String? = null
        var first: LiveExperiencePageDto? = null
        var complete = false
        // Events may collect up to 400 rows (4 pages of 100), other categories up to 200.
        val maxPages = if (categoryId == "XTV_EVENTS") 4 else 2
        repeat(maxPages) {
            // This only skips the remaining iterations once the cursor runs out.
            if (complete) return@repeat
            val response =
                livePage(
                    categoryId = categoryId,
                    moment = moment,
                    sport = sport,
                    cursor = cursor,
                    limit = 100,
                )
            // return leaves the whole function and discards the pages collected so far.
            if (epoch != generation) return
            first?.let {
                // Pages from different scopes or snapshots are never mixed into one assembled
                // page.
                if (
                    it.scopeVersion != response.scopeVersion ||
                        it.snapshotId != response.snapshotId
                ) {
                    return
                }
            }
            if (first == null) first = response
            items += response.items
            cursor = response.nextCursor
            complete = cursor == null
        }
        val assembled = first?.copy(items = items) ?: return
        // Event rows are replaced only after a full walk. A truncated list could otherwise remove
        // rows that are still published.
        if (complete && categoryId == "XTV_EVENTS") {
            val active = mutable.value
            if (active?.scopeVersion == assembled.scopeVersion) {
                val currentTime = System.currentTimeMillis()
                val acceptedStreams =
                    items
                        .filter {
                            it.categoryId == "XTV_EVENTS" &&
                                it.isPublishedEventsShelfRow(currentTime)
                        }
                        .mapNotNull { it.focusChannel()?.streamId }
                        .toSet()
                val previousKeys =
                    rowState.value.filterValues { it.categoryId == "XTV_EVENTS" }.keys
                // Event rows no longer published are removed, and other categories are untouched.
                // accept then merges the new items onto this pruned map when the snapshot is also
                // the same, and replaces the map when it changed.
                rowState.value =
                    rowState.value.filterKeys { streamId ->
                        rowState.value[streamId]?.categoryId != "XTV_EVENTS" ||
                            streamId in acceptedStreams
                    }
                accept(assembled, epoch)
                // Previous {a,b} against accepted {a,c} bumps the revision. Identical sets do not.
                if (previousKeys != acceptedStreams) revision.value += 1
                return
            }
        }
        // Partial walks and non-event categories only merge, so no row of the same snapshot is
        // removed.
        accept(assembled, epoch)
    }
}
