/*
 * Turns the home-feed response, sports agenda and live-event lists into hero slides and reordered
 * home rows. The sports and live-event inputs are filtered, deduplicated and capped before
 * becoming HeroSlide values. Campaign slides come from `catalog` and `live`. Feed rows are read
 * only through `fresh`, which first checks the schema through `accepted`. The catalog and live
 * rows never add items. They move items the feed names to the front and fill in blank artwork and
 * metadata. A null, rejected or stale feed leaves the existing list unchanged.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.eventClockCopy
import com.dortanor.xtv.data.eventVisible
import com.dortanor.xtv.data.network.HomeCampaignDto
import com.dortanor.xtv.data.network.HomeFeedItemDto
import com.dortanor.xtv.data.network.HomeFeedResponseDto
import com.dortanor.xtv.data.network.HomeFeedRowDto
import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.sportCopy
import com.dortanor.xtv.ui.sports.sportsHeroArtwork
import java.time.Instant

internal object HomeXceProjection {
    /**
     * Keeps events with a non-blank id, a title and a live channel, inside the time window and in
     * an allowed state, with at most one per eventId. The result has at most two slides. Ties on
     * editorialTier are broken by region rank (MX 0, LATAM 1, WORLD 2, anything else 3), so a
     * WORLD event comes before one with an unknown priority. The final tie-break compares the
     * startTime strings, not parsed instants. An unparseable startTime drops the event.
     */
    fun sportsSlides(events: List<SportsEventDto>, nowMillis: Long): List<HeroSlide> = events
        .asSequence()
        .filter { it.eventId.isNotBlank() && it.title.isNotBlank() && !it.liveChannelId.isNullOrBlank() }
        .filter { event ->
            val start = runCatching { Instant.parse(event.startTime).toEpochMilli() }.getOrNull()
            // Events that started up to 3 hours ago or start within the next 72 hours.
            start != null && start in (nowMillis - 3 * 60 * 60 * 1000L)..(nowMillis + 72 * 60 * 60 * 1000L) &&
                event.state in setOf("UPCOMING", "STARTED", "LIVE")
        }
        .distinctBy { it.eventId }
        .sortedWith(compareBy<SportsEventDto> { it.editorialTier }
            .thenBy { listOf("MX", "LATAM", "WORLD").indexOf(it.editorialPriority).let { rank -> if (rank < 0) 3 else rank } }
            .thenBy { it.startTime })
        .take(2)
        .map { event ->
            val artwork = sportsHeroArtwork(event).orEmpty()
            HeroSlide(
                item = HomeItem(Title(
                    id = event.eventId,
                    kind = "event",
                    title = event.title,
                    overview = homeEventTimeLabel(event.startTime),
                    genres = listOfNotNull(event.competition),
                    poster = artwork,
                    backdrop = artwork,
                    stream = "",
                )),
                kicker = "AGENDA DEPORTIVA · ${sportCopy(event.sport)}",
                primaryLabel = "Ver evento",
                secondaryLabel = "Sports Arena",
                actionType = HeroActionType.OPEN_EVENT,
                sportsEvent = event,
            )
        }
        .toList()

    /**
     * Keeps the input order, since nothing is sorted. Duplicate ids keep their first occurrence,
     * and the cap of four is applied after filtering.
     */
    fun eventSlides(events: List<LiveEventDto>, nowMillis: Long): List<HeroSlide> = events
        .filter {
            // An event with no source whose streamId is non-blank is dropped even when it is
            // visible.
            eventVisible(it, nowMillis) &&
                it.id.isNotBlank() &&
                it.sources.any { source -> source.streamId.isNotBlank() }
        }
        .distinctBy { it.id }
        .take(4)
        .map { event ->
            val artwork = eligibleArt(event.hero.imageUrl).orEmpty()
            HeroSlide(
                item = HomeItem(Title(
                    id = event.id,
                    kind = "event",
                    title = event.title,
                    overview = eventClockCopy(event),
                    genres = listOf(event.competition),
                    poster = artwork,
                    backdrop = artwork,
                    stream = "",
                )),
                kicker = "EVENTO XTV · ${sportCopy(event.sport)}",
                primaryLabel = "Ver evento",
                secondaryLabel = "Ver fuentes",
                actionType = HeroActionType.OPEN_EVENT,
                event = event,
            )
        }

    /**
     * Any other schemaVersion, including null input, yields null, so every later lookup falls back
     * to the existing lists.
     */
    private fun accepted(feed: HomeFeedResponseDto?): HomeFeedResponseDto? =
        feed?.takeIf { it.schemaVersion == "xce-home-feed/1" }

    /**
     * Returns a row only when the schema matches, the named source is READY in sourceState and a
     * row with this rowId is FRESH. Otherwise it returns null.
     */
    private fun fresh(feed: HomeFeedResponseDto?, rowId: String, source: String): HomeFeedRowDto? =
        accepted(feed)?.takeIf { it.sourceState[source] == "READY" }?.rows?.firstOrNull { row ->
            row.rowId == rowId && row.freshness == "FRESH"
        }

    /**
     * Returns null unless the URL starts with https (case-insensitive), contains neither '@' nor
     * '#' and is shorter than 2048 characters. Callers turn null into an empty string.
     */
    private fun eligibleArt(url: String?): String? = url?.takeIf {
        it.startsWith("https://", ignoreCase = true) &&
            !it.contains('@') && !it.contains('#') && it.length < 2048
    }

    /**
     * Existing values always win. A feed value is used only where the current poster, backdrop or
     * rating is blank, or the year is not positive. If neither side has a year, the year becomes
     * 0.
     */
    private fun enrich(item: HomeItem, incoming: HomeFeedItemDto): HomeItem =
        item.copy(media = item.media.copy(
            poster = item.media.poster.ifBlank { eligibleArt(incoming.poster).orEmpty() },
            backdrop = item.media.backdrop.ifBlank { eligibleArt(incoming.backdrop).orEmpty() },
            year = item.media.year.takeIf { it > 0 } ?: incoming.year ?: 0,
            rating = item.media.rating.ifBlank { incoming.rating?.toString().orEmpty() },
        ))

    fun catalog(feed: HomeFeedResponseDto?, existing: List<HomeItem>): List<HomeItem> {
        // Each row is filtered to its own kind, so a SERIES entry in the movies row is ignored.
        val movies = fresh(feed, "editorial_movies", "movies")?.items
            .orEmpty().filter { it.kind == "MOVIE" }
        val series = fresh(feed, "editorial_series", "series")?.items
            .orEmpty().filter { it.kind == "SERIES" }
        // With no fresh movies or series, `existing` is returned as the same list instance.
        if (movies.isEmpty() && series.isEmpty()) return existing
        val map = existing.associateBy { it.key }
        // Feed items are matched to existing items through a key of the form "movie::id" or
        // "series::id". Unmatched feed items are dropped, so only existing items can appear. For
        // example, existing [A, B, C] with feed [C] gives [C enriched, A, B].
        val editorial = (movies + series).mapNotNull { incoming ->
            val key = "${if (incoming.kind == "SERIES") "series" else "movie"}::${incoming.id}"
            map[key]?.let { enrich(it, incoming) }
        }.distinctBy { it.key }
        return editorial + existing.filter { item -> editorial.none { it.key == item.key } }
    }

    /**
     * Same promotion scheme as `catalog`, but only for HEALTHY LIVE items, and with no enrichment.
     */
    fun live(feed: HomeFeedResponseDto?, existing: List<HomeItem>): List<HomeItem> {
        val channels = fresh(feed, "now_live", "live")?.items
            .orEmpty().filter { it.kind == "LIVE" && it.available == "HEALTHY" }
        if (channels.isEmpty()) return existing
        // Existing ids are compared without a "canonical:" prefix. If two items strip to the same
        // id, associateBy keeps the later one.
        val map = existing.associateBy { it.media.id.removePrefix("canonical:") }
        val featured = channels.mapNotNull { map[it.id] }.distinctBy { it.key }
        return featured + existing.filter { item -> featured.none { it.key == item.key } }
    }

    /**
     * Campaigns are handled in ascending priority, then id. Each one becomes a slide only if its
     * deep link resolves to an item already present in `catalog` or `live`.
     */
    fun campaignSlides(
        campaigns: List<HomeCampaignDto>,
        catalog: List<HomeItem>,
        live: List<HomeItem>,
    ): List<HeroSlide> = campaigns
        .sortedWith(compareBy<HomeCampaignDto> { it.priority }.thenBy { it.id })
        .mapNotNull { campaign ->
            val parts = campaign.ctaDeepLink?.trim()
                ?.removePrefix("xtv://")
                ?.removePrefix("/")
                ?.let { if (it.contains("::")) it.split("::") else it.split("/") }
                .orEmpty()
            val kind = parts.getOrNull(0)?.lowercase()
            // A missing, blank or over-128-character id drops the campaign.
            val targetId = parts.getOrNull(1)?.takeIf { it.isNotBlank() && it.length <= 128 } ?: return@mapNotNull null
            val target = when (kind) {
                "movie", "movies" -> catalog.firstOrNull { it.media.kind == "movie" && it.media.id == targetId }
                "series" -> catalog.firstOrNull { it.media.kind == "series" && it.media.id == targetId }
                "live", "channel" -> live.firstOrNull {
                    it.media.id.removePrefix("canonical:") == targetId && it.media.kind == "live"
                }
                else -> null
            } ?: return@mapNotNull null
            // Decides both the action type and the fallback labels. Anything not live is treated
            // as VOD.
            val isLive = target.media.kind == "live"
            val image = eligibleArt(campaign.imageUrl)
            // An eligible campaign image always replaces the backdrop. It becomes the poster only
            // when the target has none.
            val media = if (!image.isNullOrBlank()) {
                target.media.copy(
                    poster = target.media.poster.ifBlank { image },
                    backdrop = image,
                )
            } else {
                target.media
            }
            val item = target.copy(media = media)
            // The badge is cut to 48 characters and the CTA label to 24. A blank value falls back
            // to the fixed copy. After sorting, the first slide for each key is kept, so it comes
            // from the lowest priority value.
            HeroSlide(
                item = item,
                kicker = campaign.title.take(48).ifBlank { "DESTACADO XTV" },
                primaryLabel = campaign.ctaLabel?.take(24)?.takeIf { it.isNotBlank() }
                    ?: if (isLive) "Ver en vivo" else if (item.media.kind == "series") "Ver serie" else "Ver ahora",
                secondaryLabel = if (isLive) "Ver guía" else "Más información",
                actionType = if (isLive) HeroActionType.PLAY_LIVE else HeroActionType.PLAY_VOD,
            )
        }.distinctBy { it.key }
}
