/*
 * Stand-in for the XTV app's backend API, used by the tests and the start command. This file holds
 * the catalogue read from seed.json (live channels with a rolling EPG, sports events, movies,
 * series, collections, home rows) and the JSON shapes of the app's content DTOs built from it.
 * Times in the seed are relative: programmes repeat from midnight UTC, events start relative to
 * the moment the stub was created.
 */
package com.dortanor.xtv.stub

import kotlinx.serialization.json.JsonObject

internal class Category(val id: String, val name: String, val parentId: String?, val adult: Boolean, val sports: Boolean)
internal class Programme(val title: String, val minutes: Int, val description: String?)
internal class Channel(
    val id: String, val name: String, val categoryId: String, val country: String?,
    val order: Int, val color: String?, val programmes: List<Programme>,
)
internal class Airing(val channel: Channel, val programme: Programme, val start: Long, val end: Long)
internal class SportsEvent(
    val id: String, val title: String, val sport: String, val competition: String,
    val home: String?, val away: String?, val start: Long, val end: Long,
    val streamIds: List<String>, val tier: String, val country: String?,
) {
    fun phase(now: Long) = when { now < start -> "UPCOMING"; now < end -> "LIVE"; else -> "ENDED" }
}
internal class Vod(
    val kind: String, val id: String, val name: String, val categoryId: String, val year: Int?,
    val rating: Double?, val plot: String?, val genres: List<String>, val minutes: Int?, val extension: String,
    val cast: String?, val director: String?, val quality: String?, val languages: List<String>,
    val seasons: List<List<String>>,
)
internal class Episode(val id: String, val series: Vod, val season: Int, val number: Int, val title: String)
internal class Collection(val id: String, val name: String, val kind: String, val titleIds: List<String>)

internal class Catalog(seed: JsonObject, private val t0: Long) {
    /** Origin the artwork and media URLs point at, e.g. "http://127.0.0.1:4711" (set by start()). */
    var origin = "http://127.0.0.1"
    val generation = "gen-$t0"
    val displayTimezone = seed.str("displayTimezone") ?: "America/Mexico_City"

    val liveCategories = seed.sub("live").objects("categories").map {
        val id = it.req("id")
        Category(id, it.req("name"), it.str("parentId"), it.bool("adult") == true || id == "ADULT_RESTRICTED", it.bool("sports") == true)
    }
    val channels = seed.sub("live").objects("channels").mapIndexed { i, c ->
        val name = c.req("name")
        Channel(c.req("id"), name, c.req("categoryId"), c.str("country"), c.int("order") ?: i, c.str("color"),
            c.objects("programmes").map { Programme(it.req("title"), (it.int("minutes") ?: 60).coerceAtLeast(5), it.str("description")) }
                .ifEmpty { listOf(Programme("$name en vivo", 60, null)) })
    }
    val events = seed.objects("events").map { e ->
        val start = t0 + (e.long("startInMinutes") ?: 0) * MINUTE
        SportsEvent(e.req("id"), e.req("title"), e.str("sport") ?: "OTHER", e.str("competition") ?: "", e.str("home"), e.str("away"),
            start, start + (e.long("durationMinutes") ?: 120) * MINUTE, e.strings("streamIds"), e.str("tier") ?: "G3", e.str("country"))
    }
    private fun vods(kind: String, node: JsonObject) = node.objects("titles").map { v ->
        Vod(kind, v.req("id"), v.req("name"), v.req("categoryId"), v.int("year"), v.double("rating"), v.str("plot"),
            v.strings("genres"), v.int("minutes"), v.str("extension") ?: "mp4", v.str("cast"), v.str("director"),
            v.str("quality") ?: "HD", v.strings("languages").ifEmpty { listOf("es") },
            (v["seasons"] as? kotlinx.serialization.json.JsonArray)?.map { s -> (s as JsonObject).strings("episodes") }.orEmpty())
    }
    val movieCategories = seed.sub("movies").objects("categories").map { Category(it.req("id"), it.req("name"), it.str("parentId"), false, false) }
    val seriesCategories = seed.sub("series").objects("categories").map { Category(it.req("id"), it.req("name"), it.str("parentId"), false, false) }
    val movies = vods("movie", seed.sub("movies"))
    val series = vods("series", seed.sub("series"))
    val episodes = series.flatMap { s ->
        s.seasons.flatMapIndexed { si, titles -> titles.mapIndexed { ei, t -> Episode("${s.id}-s${si + 1}e${ei + 1}", s, si + 1, ei + 1, t) } }
    }
    val collections = seed.objects("collections").map { Collection(it.req("id"), it.req("name"), it.str("kind") ?: "MOVIE", it.strings("titleIds")) }
    private val home = seed.sub("home")
    val campaigns = home.objects("campaigns")
    val homeMovieIds = home.strings("movies").ifEmpty { movies.map { it.id } }
    val homeSeriesIds = home.strings("series").ifEmpty { series.map { it.id } }

    fun channel(id: String) = channels.firstOrNull { it.id == id.removePrefix("canonical:") }
    fun movie(id: String) = movies.firstOrNull { it.id == id }
    fun seriesById(id: String) = series.firstOrNull { it.id == id }
    fun episode(id: String) = episodes.firstOrNull { it.id == id }
    fun event(id: String) = events.firstOrNull { it.id == id }
    fun isAdult(channel: Channel) = liveCategories.any { it.id == channel.categoryId && it.adult }
    fun art(kind: String, id: String, variant: String = "poster") = "$origin/art/$kind/$id-$variant.png"

    // ---- Live -------------------------------------------------------------------------------

    /** The channel's programmes repeated from yesterday 00:00 UTC, covering now-3h to now+24h. */
    fun schedule(channel: Channel, now: Long): List<Airing> {
        val out = mutableListOf<Airing>()
        var t = now / DAY * DAY - DAY
        while (t < now + DAY) for (p in channel.programmes) {
            val end = t + p.minutes * MINUTE
            if (end > now - 3 * HOUR && t < now + DAY) out += Airing(channel, p, t, end)
            t = end
        }
        return out
    }

    fun upcoming(channel: Channel, now: Long) = schedule(channel, now).filter { it.end > now }
    fun current(channel: Channel, now: Long) = upcoming(channel, now).firstOrNull { it.start <= now }
    fun next(channel: Channel, now: Long) = upcoming(channel, now).firstOrNull { it.start > now }

    /** Channels of [categoryId] (or its child categories); all channels but adult ones when null. */
    fun channelsIn(categoryId: String?, adultUnlocked: Boolean): List<Channel> {
        val category = categoryId?.let { id -> liveCategories.firstOrNull { it.id == id } }
        if (category?.adult == true && !adultUnlocked) throw HttpError(403, "ADULT_PIN_REQUIRED")
        return when {
            categoryId == null || categoryId == "ALL_CHANNELS" -> channels.filter { adultUnlocked || !isAdult(it) }
            else -> channels.filter { c -> c.categoryId == categoryId || liveCategories.any { it.id == c.categoryId && it.parentId == categoryId } }
        }.sortedBy { it.order }
    }

    fun channelJson(c: Channel) = obj(
        "id" to c.id, "name" to c.name, "icon" to art("channel", c.id, "logo"), "categoryId" to c.categoryId,
        "dominantColorHex" to c.color, "editorialOrder" to c.order,
    )

    fun programmeJson(a: Airing) = obj(
        "id" to "${a.channel.id}-${a.start / 1000}", "channelId" to a.channel.id, "title" to a.programme.title,
        "description" to a.programme.description, "start" to iso(a.start), "end" to iso(a.end), "source" to "xtream",
        "epgSourceKey" to "stub-epg", "mappingMethod" to "EXACT_ID", "mappingConfidence" to 1.0, "freshness" to "FRESH",
    )

    fun programmeSummary(a: Airing?) = a?.let {
        obj("title" to it.programme.title, "description" to it.programme.description, "start" to iso(it.start), "end" to iso(it.end), "epgSource" to "stub-epg")
    }

    fun canonicalJson(c: Channel, now: Long) = obj(
        "id" to c.id, "name" to c.name, "country" to c.country, "categoryId" to c.categoryId,
        "categoryName" to liveCategories.firstOrNull { it.id == c.categoryId }?.name, "icon" to art("channel", c.id, "logo"),
        "epgChannelId" to c.id, "experienceTier" to "STANDARD", "primarySectionId" to c.categoryId, "sectionIds" to listOf(c.categoryId),
        "currentProgram" to programmeSummary(current(c, now)), "nextProgram" to programmeSummary(next(c, now)),
        "sourceCount" to 1, "healthySourceCount" to 1,
    )

    fun channelRow(c: Channel, now: Long) = obj(
        "kind" to "CHANNEL", "key" to "channel:${c.id}", "categoryId" to c.categoryId, "channel" to channelJson(c),
        "currentProgram" to current(c, now)?.let(::programmeJson), "nextProgram" to next(c, now)?.let(::programmeJson), "groupId" to c.categoryId,
    )

    // ---- Sports -------------------------------------------------------------------------------

    fun eventChannels(e: SportsEvent) = e.streamIds.mapNotNull(::channel)
    private fun badge(name: String?) = name?.let { art("badge", normalize(it).replace(' ', '-'), "badge") }
    private fun xceStatus(e: SportsEvent, now: Long) = when (e.phase(now)) { "UPCOMING" -> "SCHEDULED"; "LIVE" -> "ON_AIR"; else -> "FINISHED" }
    private fun expiry(e: SportsEvent) = e.end + 30 * MINUTE

    /** Events not over yet; "moment" is ALL, LIVE, TODAY (starts today UTC or already live) or UPCOMING. */
    fun visibleEvents(now: Long, moment: String? = null, sport: String? = null) = events.filter { e ->
        e.phase(now) != "ENDED" && (sport == null || e.sport.equals(sport, ignoreCase = true)) && when (moment?.uppercase()) {
            "LIVE" -> e.phase(now) == "LIVE"
            "TODAY" -> e.phase(now) == "LIVE" || e.start / DAY == now / DAY
            "UPCOMING" -> e.phase(now) == "UPCOMING"
            else -> true
        }
    }.sortedBy { it.start }

    fun heroJson(e: SportsEvent) = obj(
        "eventId" to e.id, "title" to e.title, "imageUrl" to art("event", e.id, "hero"), "artworkKind" to "XTV_COMPOSITION",
        "imageGenerationKind" to "XTV_COMPOSITION", "expiresAt" to iso(expiry(e)),
        "target" to obj("kind" to "EVENT", "eventId" to e.id, "streamId" to e.streamIds.firstOrNull()),
    )

    fun eventJson(e: SportsEvent, now: Long): JsonObject {
        val expires = iso(expiry(e))
        return obj(
            "id" to e.id, "title" to e.title, "competition" to e.competition, "sport" to e.sport,
            "transmissionStartsAt" to iso(e.start - 15 * MINUTE), "fixtureStartUtc" to iso(e.start), "transmissionEndsAt" to iso(e.end),
            "endVerified" to false, "expiresAt" to expires, "expirationBasis" to "FIXTURE_WINDOW",
            "status" to when (e.phase(now)) { "UPCOMING" -> "ANNOUNCED"; "LIVE" -> "LIVE"; else -> "ENDED" },
            "primaryStreamId" to e.streamIds.firstOrNull(), "representativeStreamId" to e.streamIds.firstOrNull().orEmpty(),
            "agendaOrigin" to "XTV",
            "sources" to eventChannels(e).map { c ->
                obj("streamId" to c.id, "name" to c.name, "originalCategoryId" to c.categoryId, "language" to "es", "feed" to "MAIN",
                    "available" to true, "availabilityExpiresAt" to expires, "contentMatch" to "CONFIRMED",
                    "channelLogoUrl" to art("channel", c.id, "logo"), "broadcasterName" to c.name, "broadcastCountry" to c.country, "qualityClaimed" to "HD")
            },
            "providerObservedAt" to iso(now), "providerTimezone" to "UTC", "sportsEventId" to e.id,
            "hero" to heroJson(e), "homeBadgeUrl" to badge(e.home), "awayBadgeUrl" to badge(e.away), "competitionBadgeUrl" to badge(e.competition),
        )
    }

    fun eventRow(e: SportsEvent, now: Long) = obj(
        "kind" to "EVENT", "key" to "event:${e.id}", "categoryId" to "XTV_EVENTS",
        "channel" to eventChannels(e).firstOrNull()?.let(::channelJson), "event" to eventJson(e, now),
        "currentProgram" to eventChannels(e).firstOrNull()?.let { current(it, now) }?.let(::programmeJson), "groupId" to e.sport,
    )

    private fun assets(e: SportsEvent) = obj(
        "abstractArtwork" to obj("url" to art("event", e.id, "hero"), "role" to "ABSTRACT_ARTWORK"),
        "competitionLogo" to badge(e.competition)?.let { obj("url" to it, "role" to "COMPETITION_LOGO") },
        "homeTeamBadge" to badge(e.home)?.let { obj("url" to it, "role" to "HOME_TEAM_BADGE") },
        "awayTeamBadge" to badge(e.away)?.let { obj("url" to it, "role" to "AWAY_TEAM_BADGE") },
    )

    /** XceMappedPage: events that have a channel, as the home / live sports surfaces show them. */
    fun mappedPage(surface: String, now: Long) = obj(
        "schemaVersion" to "xce-sports-surfaces/1", "surface" to surface, "generation" to generation, "serverTimeUtc" to iso(now),
        "items" to visibleEvents(now).filter { eventChannels(it).isNotEmpty() }.map { e ->
            val channels = eventChannels(e)
            obj("eventId" to e.id, "title" to e.title, "sport" to e.sport, "competition" to e.competition, "kickoffUtc" to iso(e.start),
                "status" to xceStatus(e, now),
                "clock" to obj("startsAtUtc" to iso(e.start), "expiresAtUtc" to iso(expiry(e)), "phase" to e.phase(now)),
                "channel" to obj("id" to channels.first().id, "name" to channels.first().name),
                "sourceOptions" to channels.map { obj("channelId" to it.id, "name" to it.name) },
                "heroAsset" to obj("url" to art("event", e.id, "hero"), "role" to "ABSTRACT_ARTWORK"), "displayAssets" to assets(e))
        },
    )

    fun arenaItem(e: SportsEvent, now: Long) = obj(
        "eventId" to e.id, "title" to e.title, "sport" to e.sport, "competition" to e.competition, "kickoffUtc" to iso(e.start),
        "status" to xceStatus(e, now), "tier" to e.tier, "region" to if (e.country == null) "WORLD" else "LOCAL", "country" to e.country,
        "teams" to obj("home" to e.home, "away" to e.away), "identityAssets" to assets(e),
        "broadcast" to eventChannels(e).firstOrNull()?.let { obj("channel" to obj("id" to it.id, "name" to it.name)) },
        "playback" to eventChannels(e).firstOrNull()?.let { obj("channelId" to it.id, "confirmed" to (e.phase(now) == "LIVE")) },
    )

    fun sports72Event(e: SportsEvent, now: Long) = obj(
        "id" to e.id, "title" to e.title, "sport" to e.sport, "competition" to e.competition, "fixtureStartUtc" to iso(e.start),
        "transmissionStartsAt" to iso(e.start - 15 * MINUTE), "status" to xceStatus(e, now), "primaryStreamId" to e.streamIds.firstOrNull(),
        "sources" to eventChannels(e).map { obj("streamId" to it.id, "name" to it.name, "available" to true) },
        "hero" to obj("imageUrl" to art("event", e.id, "hero"), "artworkKind" to "XTV_COMPOSITION"),
        "teams" to obj("home" to e.home, "away" to e.away, "homeBadgeUrl" to badge(e.home), "awayBadgeUrl" to badge(e.away), "competitionBadgeUrl" to badge(e.competition)),
        "editorialTier" to e.tier, "editorialScore" to (100 - e.tier.drop(1).toIntOrNull().let { (it ?: 4) * 20 }),
        "editorialPriority" to if (e.country == null) "WORLD" else "LOCAL", "editorialCountry" to e.country,
        "sportsEventId" to e.id, "playbackConfirmed" to (eventChannels(e).isNotEmpty() && e.phase(now) == "LIVE"),
    )

    /** SportsEventDto, with the field names the DTO file declares plus those its callers use. */
    fun sportsEvent(e: SportsEvent, now: Long) = obj(
        "eventId" to e.id, "id" to e.id, "sport" to e.sport, "competition" to e.competition, "title" to e.title,
        "startTime" to iso(e.start), "fixtureStartUtc" to iso(e.start), "state" to e.phase(now), "status" to e.phase(now),
        "liveChannelId" to e.streamIds.firstOrNull(), "playable" to (eventChannels(e).isNotEmpty() && e.phase(now) == "LIVE"),
        "editorialTier" to e.tier, "editorialPriority" to if (e.country == null) "WORLD" else "LOCAL", "editorialCountry" to e.country,
        "home" to e.home, "away" to e.away, "homeBadgeUrl" to badge(e.home), "awayBadgeUrl" to badge(e.away),
        "competitionBadgeUrl" to badge(e.competition), "heroImageUrl" to art("event", e.id, "hero"), "heroArtworkKind" to "XTV_COMPOSITION",
    )

    fun sportsChannels() = channels.filter { c -> liveCategories.any { it.id == c.categoryId && it.sports } || events.any { c.id in it.streamIds } }

    // ---- VOD ----------------------------------------------------------------------------------

    fun movieJson(v: Vod) = obj(
        "id" to v.id, "name" to v.name, "sourceTitle" to v.name, "quality" to v.quality, "languages" to v.languages,
        "categoryId" to v.categoryId, "icon" to art("movie", v.id), "extension" to v.extension, "rating" to v.rating, "year" to v.year,
    )

    fun movieDetailJson(v: Vod) = JsonObject(movieJson(v) + obj(
        "plot" to v.plot, "cast" to v.cast, "director" to v.director, "genre" to v.genres.joinToString(", "), "genres" to v.genres,
        "durationSeconds" to v.minutes?.times(60), "poster" to art("movie", v.id), "backdrop" to art("movie", v.id, "backdrop"),
        "originalTitle" to v.name, "releaseDate" to v.year?.let { "$it-01-01" }, "metadataState" to "COMPLETE",
        "metadataSource" to "provider", "tmdbConfigured" to false,
    ))

    fun seriesJson(v: Vod) = obj(
        "id" to v.id, "name" to v.name, "sourceTitle" to v.name, "quality" to v.quality, "languages" to v.languages,
        "categoryId" to v.categoryId, "cover" to art("series", v.id), "plot" to v.plot, "rating" to v.rating, "year" to v.year,
    )

    fun seriesDetailJson(v: Vod) = JsonObject(seriesJson(v) + obj(
        "poster" to art("series", v.id), "backdrop" to art("series", v.id, "backdrop"), "genres" to v.genres,
        "originalTitle" to v.name, "releaseDate" to v.year?.let { "$it-01-01" }, "cast" to v.cast, "director" to v.director,
        "metadataState" to "COMPLETE", "metadataSource" to "provider", "tmdbConfigured" to false,
        "seasons" to episodes.filter { it.series === v }.groupBy { it.season }.map { (season, eps) ->
            obj("seasonNumber" to season, "episodes" to eps.map { ep ->
                obj("id" to ep.id, "episodeNumber" to ep.number, "title" to ep.title, "extension" to v.extension,
                    "durationSeconds" to (v.minutes ?: 45) * 60, "plot" to "${v.name}: ${ep.title}", "still" to art("episode", ep.id, "still"))
            })
        },
    ))

    fun vodOf(kind: String) = if (kind == "series") series else movies
    fun vodJson(v: Vod) = if (v.kind == "series") seriesJson(v) else movieJson(v)

    fun collectionsOf(kind: String) = collections.filter { it.kind == kind }
    fun collectionTitles(c: Collection) = c.titleIds.mapNotNull { id -> vodOf(if (c.kind == "SERIES") "series" else "movie").firstOrNull { it.id == id } }

    fun collectionSummary(c: Collection) = collectionTitles(c).let { titles ->
        obj("collectionId" to c.id, "displayName" to c.name, "kind" to c.kind, "type" to "PLATFORM",
            "sourceCategoryIds" to titles.map { it.categoryId }.distinct(), "titleCount" to titles.size,
            "artworkUrl" to art("collection", c.id, "wide"))
    }

    fun collectionTitleJson(v: Vod) = obj(
        "id" to v.id, "name" to v.name, "kind" to if (v.kind == "series") "SERIES" else "MOVIE",
        "icon" to art(v.kind, v.id), "rating" to v.rating, "year" to v.year, "sourceCategoryId" to v.categoryId,
    )

    fun searchItem(v: Vod) = obj(
        "id" to v.id, "kind" to if (v.kind == "series") "SERIES" else "MOVIE", "title" to v.name, "poster" to art(v.kind, v.id),
        "categoryId" to v.categoryId, "year" to v.year, "rating" to v.rating, "sourceKind" to "CATALOG",
    )

    fun searchItem(c: Channel) = obj(
        "id" to c.id, "kind" to "LIVE", "title" to c.name, "poster" to art("channel", c.id, "logo"), "categoryId" to c.categoryId, "sourceKind" to "PROVIDER",
    )

    // ---- Home ---------------------------------------------------------------------------------

    fun homeFeed(now: Long): JsonObject {
        fun row(id: String, title: String, reason: String, items: List<JsonObject>) = obj(
            "rowId" to id, "title" to title, "reasonCode" to reason, "personalization" to false, "freshness" to "FRESH", "freshAt" to iso(now), "items" to items,
        )
        fun vodItem(v: Vod) = obj(
            "id" to v.id, "kind" to if (v.kind == "series") "SERIES" else "MOVIE", "title" to v.name, "poster" to art(v.kind, v.id),
            "backdrop" to art(v.kind, v.id, "backdrop"), "year" to v.year, "rating" to v.rating, "categoryId" to v.categoryId, "available" to "HEALTHY",
        )
        val live = channels.filter { !isAdult(it) }.mapNotNull { c -> current(c, now)?.let { c to it } }.map { (c, a) ->
            val program = obj("title" to a.programme.title, "start" to iso(a.start), "end" to iso(a.end), "epgSource" to "stub-epg")
            obj("id" to c.id, "kind" to "LIVE", "title" to c.name, "poster" to art("channel", c.id, "logo"), "categoryId" to c.categoryId,
                "available" to "HEALTHY", "program" to program, "currentProgram" to program)
        }
        return obj(
            "schemaVersion" to "xce-home-feed/1", "generatedAt" to iso(now), "expiresAt" to iso(now + 5 * MINUTE), "stale" to false,
            "engine" to "xtv-stub", "sourceState" to mapOf("movies" to "READY", "series" to "READY", "live" to "READY"),
            "rows" to listOf(
                row("editorial_movies", "Películas destacadas", "EDITORIAL", homeMovieIds.mapNotNull(::movie).map(::vodItem)),
                row("editorial_series", "Series destacadas", "EDITORIAL", homeSeriesIds.mapNotNull(::seriesById).map(::vodItem)),
                row("now_live", "En vivo ahora", "LIVE_NOW", live),
            ),
        )
    }

    /** Campaigns whose window (minutes relative to the stub's start) contains [now], by priority. */
    fun heroes(now: Long) = campaigns.mapNotNull { c ->
        val starts = t0 + (c.long("startsInMinutes") ?: -60) * MINUTE
        val ends = t0 + (c.long("endsInMinutes") ?: 7 * 24 * 60) * MINUTE
        if (now !in starts until ends) return@mapNotNull null
        obj("id" to c.str("id"), "title" to c.str("title"), "subtitle" to c.str("subtitle"), "imageUrl" to art("campaign", c.req("id"), "wide"),
            "ctaLabel" to c.str("ctaLabel"), "ctaDeepLink" to c.str("ctaDeepLink"), "priority" to (c.int("priority") ?: 0),
            "startsAt" to iso(starts), "endsAt" to iso(ends))
    }.sortedBy { it.int("priority") }
}

// ---- Content endpoints ---------------------------------------------------------------------------

/** Offset pagination behind an opaque cursor ("c" + offset). */
internal fun cursorOffset(cursor: String?): Int =
    cursor?.let { c -> c.removePrefix("c").toIntOrNull()?.takeIf { c.startsWith("c") && it >= 0 } ?: throw HttpError(400, "INVALID_CURSOR") } ?: 0

internal fun <T> page(all: List<T>, offset: Int, limit: Int): Pair<List<T>, String?> =
    all.drop(offset).take(limit) to (offset + limit).takeIf { it < all.size }?.let { "c$it" }

internal fun StubBackend.contentRoutes(r: Router) {
    val c = catalog
    val categoryJson = { cat: Category -> obj("id" to cat.id, "name" to cat.name, "parentId" to cat.parentId) }

    r.get("client/heroes") { Reply.json(json(c.heroes(now))) }
    r.get("content/home/feed") { Reply.json(c.homeFeed(now)) }
    r.get("content/home/sports72/presentation") { Reply.json(c.mappedPage("HOME", now)) }
    r.get("content/live/sports72/presentation") { Reply.json(c.mappedPage("LIVE", now)) }
    r.get("content/sports/agenda72") {
        val date = q("date")
        val featured = (q("view") ?: "FEATURED").equals("FEATURED", ignoreCase = true)
        val events = c.events.filter { e ->
            e.end > now && e.start < now + 72 * HOUR && (date == null || iso(e.start).startsWith(date)) && (!featured || e.tier in setOf("G1", "G2"))
        }.sortedBy { it.start }
        val (items, next) = page(events, cursorOffset(q("cursor")), qInt("limit", 50).coerceIn(1, 200))
        Reply.json(obj("schemaVersion" to "xtv-sports-agenda72/1", "generation" to c.generation, "nextCursor" to next, "events" to items.map { c.sports72Event(it, now) }))
    }
    r.get("content/sports/arena/presentation") {
        val (items, next) = page(c.visibleEvents(now), cursorOffset(q("cursor")), qInt("limit", 200).coerceIn(1, 500))
        Reply.json(obj("schemaVersion" to "xce-sports-surfaces/1", "surface" to "ARENA", "generation" to c.generation,
            "items" to items.map { c.arenaItem(it, now) }, "nextCursor" to next))
    }
    r.get("content/sports/home") {
        val events = c.visibleEvents(now)
        Reply.json(obj("schemaVersion" to "sports-home/1", "generatedAt" to iso(now), "mode" to if (events.isEmpty()) "CHANNELS_ONLY" else "EVENTS_AND_CHANNELS",
            "liveEvents" to events.filter { it.phase(now) == "LIVE" }.map { c.sportsEvent(it, now) },
            "upcomingEvents" to events.filter { it.phase(now) == "UPCOMING" }.map { c.sportsEvent(it, now) },
            "channels" to c.sportsChannels().map { ch ->
                obj("id" to ch.id, "name" to ch.name, "category" to ch.categoryId, "categoryId" to ch.categoryId, "icon" to c.art("channel", ch.id, "logo"),
                    "currentProgram" to c.current(ch, now)?.programme?.title)
            }))
    }

    // Live
    r.get("content/live/categories") { Reply.json(json(c.liveCategories.map(categoryJson))) }
    r.get("content/live/canonical/sections") {
        val sections = c.liveCategories.filter { !it.adult || adultUnlocked(this) }.map { cat ->
            obj("id" to cat.id, "label" to cat.name, "kind" to if (cat.parentId == null) "primary" else "secondary", "curated" to cat.sports,
                "count" to c.channelsIn(cat.id, true).size, "parentId" to cat.parentId)
        }
        Reply.json(obj("taxonomyVersion" to "1", "totalCanonicalChannels" to c.channelsIn(null, adultUnlocked(this)).size, "sections" to sections))
    }
    r.get("content/live/canonical") {
        val channels = c.channelsIn(q("sectionId"), adultUnlocked(this))
        if (q("paged") == "true") {
            val limit = qInt("limit", 30).coerceIn(1, 200)
            val pageNo = qInt("page", 1).coerceAtLeast(1)
            val items = channels.drop((pageNo - 1) * limit).take(limit)
            val pages = (channels.size + limit - 1) / limit
            Reply.json(obj("items" to items.map { c.canonicalJson(it, now) }, "page" to pageNo, "limit" to limit, "total" to channels.size,
                "totalPages" to pages, "hasMore" to (pageNo < pages), "generatedAt" to iso(now), "taxonomyVersion" to "1"))
        } else Reply.json(json(channels.take(qInt("limit", Int.MAX_VALUE).coerceAtLeast(0)).map { c.canonicalJson(it, now) }))
    }
    r.get("content/live/canonical/{id}/epg") { epg(this, param("id")) }
    r.get("content/live/experience") {
        val adult = adultUnlocked(this)
        val categoryId = q("categoryId")
        val events = c.visibleEvents(now, q("moment"), q("sport"))
        val rows = if (categoryId == "XTV_EVENTS") events.map { c.eventRow(it, now) } else c.channelsIn(categoryId, adult).map { c.channelRow(it, now) }
        val (items, next) = page(rows, cursorOffset(q("cursor")), qInt("limit", 60).coerceIn(1, 500))
        val categories = listOf(obj("id" to "XTV_EVENTS", "name" to "Eventos", "count" to events.size)) +
            c.liveCategories.map { obj("id" to it.id, "name" to it.name, "count" to c.channelsIn(it.id, true).size, "parentId" to it.parentId) }
        val sports = c.visibleEvents(now).groupBy { it.sport }.map { (sport, list) ->
            obj("id" to sport, "count" to list.size, "name" to sport.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
        }
        Reply.json(obj(
            "schemaVersion" to "xce-live-experience/1", "scopeVersion" to "1", "snapshotId" to "snap-${c.generation}",
            "serverTimeUtc" to iso(now), "expiresAt" to iso(now + MINUTE), "displayTimezone" to c.displayTimezone,
            "categories" to categories, "facets" to obj("sports" to sports, "moments" to listOf("ALL", "LIVE", "TODAY", "UPCOMING")),
            "items" to items, "heroes" to events.filter { it.streamIds.isNotEmpty() }.map(c::heroJson), "nextCursor" to next, "total" to rows.size,
        ))
    }
    r.get("content/live/events/{eventId}") {
        val event = c.event(param("eventId")) ?: throw HttpError(404, "EVENT_NOT_FOUND")
        Reply.json(obj("schemaVersion" to "xce-live-event/1", "serverTimeUtc" to iso(now), "displayTimezone" to c.displayTimezone, "event" to c.eventJson(event, now)))
    }
    r.get("content/live/{streamId}/epg") { epg(this, param("streamId")) }
    r.get("content/live") { Reply.json(json(c.channelsIn(q("categoryId"), adultUnlocked(this)).map(c::channelJson))) }
    r.post("content/live/candidate") {
        val channel = liveChannelFor(this, body.str("streamId") ?: body.str("canonicalChannelId") ?: body.req("contentId"))
        Reply.json(ticket(this, "live", channel.id, body.str("contentId") ?: channel.id))
    }
    r.post("content/live/canonical/candidate") {
        val channel = liveChannelFor(this, body.req("canonicalChannelId"))
        Reply.json(JsonObject(ticket(this, "live", channel.id, channel.id) +
            obj("sourceCount" to 1, "fallbackAvailable" to false, "healthScore" to 1.0)))
    }
    r.post("content/live/feedback") { feedback(this, "live") }
    r.post("content/live/canonical/feedback") { feedback(this, "canonical") }

    // Movies and series share their shapes
    for (kind in listOf("movies", "series")) {
        val single = if (kind == "movies") "movie" else "series"
        val collectionKind = if (kind == "movies") "MOVIE" else "SERIES"
        r.get("content/$kind/categories") {
            Reply.json(json((if (kind == "movies") c.movieCategories else c.seriesCategories).map(categoryJson)))
        }
        r.get("content/$kind/collections") { Reply.json(obj("collections" to c.collectionsOf(collectionKind).map(c::collectionSummary))) }
        r.get("content/$kind/collections/{collectionId}/titles") {
            val collection = c.collectionsOf(collectionKind).firstOrNull { it.id == param("collectionId") }
                ?: throw HttpError(404, "COLLECTION_NOT_FOUND")
            val titles = c.collectionTitles(collection)
            val limit = qInt("limit", 30).coerceIn(1, 200)
            val pageNo = qInt("page", 1).coerceAtLeast(1)
            val pages = (titles.size + limit - 1) / limit
            Reply.json(obj("collectionId" to collection.id, "displayName" to collection.name, "kind" to collection.kind,
                "pagination" to obj("page" to pageNo, "limit" to limit, "total" to titles.size, "totalPages" to pages, "hasMore" to (pageNo < pages)),
                "items" to titles.drop((pageNo - 1) * limit).take(limit).map(c::collectionTitleJson)))
        }
        r.get("content/$kind") {
            val categoryId = q("categoryId")
            val search = q("search")?.let(::normalize)
            val pool = categoryId?.removePrefix("xtv-collection:")?.takeIf { it != categoryId }
                ?.let { id -> c.collections.firstOrNull { it.id == id }?.let(c::collectionTitles) ?: throw HttpError(404, "COLLECTION_NOT_FOUND") }
                ?: c.vodOf(single).filter { categoryId == null || it.categoryId == categoryId }
            val matches = pool.filter { search == null || normalize(it.name).contains(search) }
            val limit = qInt("limit", 30).coerceIn(1, 200)
            val offset = q("cursor")?.let(::cursorOffset) ?: ((qInt("page", 1).coerceAtLeast(1) - 1) * limit)
            val (items, next) = page(matches, offset, limit)
            Reply.json(obj("items" to items.map(c::vodJson), "nextCursor" to next, "hasMore" to (next != null), "total" to matches.size,
                "pageSize" to limit, "catalogVersion" to "catalog-${c.generation}", "contract" to 2))
        }
        r.get("content/$kind/{id}") {
            val vod = c.vodOf(single).firstOrNull { it.id == param("id") } ?: throw HttpError(404, "TITLE_NOT_FOUND")
            Reply.json(if (kind == "movies") c.movieDetailJson(vod) else c.seriesDetailJson(vod))
        }
    }
    r.post("content/movies/candidate") {
        val movie = c.movie(body.str("streamId") ?: body.req("contentId")) ?: throw HttpError(404, "TITLE_NOT_FOUND")
        requireUnlocked(this, "MOVIES", movie.id)
        Reply.json(ticket(this, "movie", movie.id, body.req("contentId"), movie.extension))
    }
    r.post("content/series/candidate") {
        val episode = c.episode(body.str("episodeId") ?: body.req("contentId")) ?: throw HttpError(404, "EPISODE_NOT_FOUND")
        requireUnlocked(this, "SERIES", episode.series.id, episode.id)
        Reply.json(ticket(this, "series", episode.id, body.req("contentId"), episode.series.extension))
    }

    r.get("content/search") {
        val query = q("q")?.let(::normalize)?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "QUERY_REQUIRED")
        fun rank(name: String) = normalize(name).let { if (it.startsWith(query)) 0 else if (it.contains(query)) 1 else -1 }
        val hits = c.movies.map { rank(it.name) to c.searchItem(it) } + c.series.map { rank(it.name) to c.searchItem(it) } +
            c.channelsIn(null, adultUnlocked(this)).map { rank(it.name) to c.searchItem(it) }
        Reply.json(obj("schemaVersion" to "xtv-search/1", "query" to q("q"), "generatedAt" to iso(now), "partial" to false,
            "sourceState" to mapOf("movies" to "READY", "series" to "READY", "live" to "READY"),
            "items" to hits.filter { it.first >= 0 }.sortedBy { it.first }.map { it.second }.take(qInt("limit", 30).coerceIn(1, 100))))
    }
}

private fun StubBackend.epg(call: Call, id: String): Reply {
    val channel = liveChannelFor(call, id)
    return Reply.json(json(catalog.upcoming(channel, call.now).take(call.qInt("limit", 6).coerceIn(1, 200)).map(catalog::programmeJson)))
}
