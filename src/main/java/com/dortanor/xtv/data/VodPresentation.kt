/*
 * Cleans provider VOD metadata for display. readableMetadata strips markup and entities and is
 * applied to every text field, while artworkUrl filters poster and backdrop links.
 * readableEpisodeTitle turns coded episode names into short "T season · E episode" labels or into
 * the episode's own title. normalizedVod drives the Title path: it strips technical tags from the
 * title, collects capture markers into the edition and drops an out-of-range year, rating or
 * minutes.
 */
package com.dortanor.xtv.data

import java.net.URI
import java.util.Locale

private val whitespace = Regex("[\\s\\u00a0]+")
/**
 * A bracketed tag is removed only when its whole trimmed content is one of these words, so "[4K]"
 * goes but "[4K Remaster]" stays.
 */
private val technical = Regex("(?i)^(4K|UHD|FHD|HD|SD|2160P|1080P|720P|HDR10?\\+?|HEVC|X26[45]|LATINO|CASTELLANO|ESPAÑOL|SUBTITULAD[AO]|DUAL|MULTI)$")
private val prefixTag = Regex("^\\s*[\\[(]([^\\])]+)[\\])]\\s*")
private val suffixTag = Regex("\\s*[\\[(]([^\\])]+)[\\])]\\s*$")
private val metadataScripts = Regex("(?is)<(script|style)\\b[^>]*>.*?</\\1>")
private val metadataTags = Regex("<[^>]*>")
private val captureEditionTag = Regex(
    "(?:^|\\s)[\\[(](CAM|TS|TELESYNC)[\\])]\\s*$",
    RegexOption.IGNORE_CASE,
)
/**
 * Used with matchEntire, so the S/E code must end the string; the lazy first group grows until it
 * reaches the separator just before the code.
 */
private val trailingCode = Regex("(.+?)\\s*[-–:]\\s*S(\\d{1,3})E(\\d{1,3})", RegexOption.IGNORE_CASE)
/**
 * Anchored at the start: an optional season marker and number, then a required episode marker and
 * number not followed by a letter or digit. Trailing separators are consumed so the match ends
 * where the episode's own title begins.
 */
private val episodeCode = Regex(
    "^(?:(?:ss|s|t|temp(?:orada)?)\\s*0*(\\d{1,3})[\\s_.-]*)?" +
        "(?:ep|e|cap(?:itulo|ítulo)?)\\s*\\.?\\s*0*(\\d{1,4})(?![\\p{L}\\d])[\\s_:.-]*",
    RegexOption.IGNORE_CASE,
)

/**
 * Converts provider metadata into a human string: strips scripts, styles and
 * HTML tags, decodes common entities and collapses whitespace.
 */
fun readableMetadata(raw: String): String = raw
    .replace(metadataScripts, " ")
    .replace(metadataTags, " ")
    .replace("&nbsp;", " ", ignoreCase = true)
    .replace("&amp;", "&", ignoreCase = true)
    .replace("&quot;", "\"", ignoreCase = true)
    .replace("&#39;", "'", ignoreCase = true)
    .replace("&lt;", "<", ignoreCase = true)
    .replace("&gt;", ">", ignoreCase = true)
    .replace(whitespace, " ")
    .trim()

/**
 * Provider artwork is arbitrary remote input, so URLs must be ordinary HTTP(S)
 * values with a host, no credentials and at most 4096 characters; anything
 * else becomes an empty string.
 */
fun artworkUrl(raw: String?): String {
    // Null becomes empty, which has no scheme and so falls through to "".
    val value = raw?.trim().orEmpty()
    // Malformed values make URI throw, and runCatching maps that to "".
    return runCatching {
        val uri = URI(value)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        val allowed = (scheme == "http" || scheme == "https") &&
            !host.isNullOrBlank() && uri.userInfo == null && value.length <= 4096
        if (allowed) value else ""
    }.getOrDefault("")
}

private fun codedEpisodeLabel(clean: String, seriesTitle: String): String? {
    // Require an explicit episode marker: a bare number ("2 de diciembre") is
    // ordinary text, not an episode code.
    val code = episodeCode.find(clean) ?: return null
    // With no season group, the match must begin at an episode marker.
    val hasSeasonOrEpisodeMarker = code.groupValues[1].isNotBlank() ||
        clean.startsWith("e", ignoreCase = true) || clean.startsWith("cap", ignoreCase = true)
    if (!hasSeasonOrEpisodeMarker) return null
    val season = code.groupValues[1].toIntOrNull()
    val episode = code.groupValues[2].toIntOrNull() ?: return null
    // Example: "S01E05 - el regreso" gives season 1, episode 5 and the rest "el regreso", which
    // becomes "T1 · E5 · El regreso". A rest equal to the series title is dropped, leaving "T1 ·
    // E5".
    val title = clean.substring(code.range.last + 1)
        .trim()
        .trim('-', '_', ':', '.', ' ')
        .takeIf { it.isNotBlank() && !it.equals(seriesTitle.trim(), ignoreCase = true) }
        ?.let { value -> if (value.any(Char::isUpperCase)) value else value.replaceFirstChar { it.titlecase(Locale.ROOT) } }
    val identity = buildString {
        if (season != null) append("T").append(season).append(" · ")
        append("E").append(episode)
    }
    return title?.let { "$identity · $it" } ?: identity
}

fun readableEpisodeTitle(raw: String, seriesTitle: String): String {
    val clean = readableMetadata(raw)
    // When the "X - S01E02 - Name" shape is present, the coded-label path is skipped so the name
    // after the second dash can be used.
    val titledEpisode = Regex("\\s+-\\s+S\\d{1,3}E\\d{1,3}\\s+-\\s+", RegexOption.IGNORE_CASE)
    if (!titledEpisode.containsMatchIn(clean)) {
        // Only provider values with an explicit episode shape are coded labels.
        // Falling back to the clean metadata keeps ordinary movie/episode titles
        // (including real dates such as "2 de diciembre") unchanged.
        codedEpisodeLabel(clean, seriesTitle)?.let { return it }
    }
    // Example: with series "Show", "Show (2020) - S02E03" loses its year suffix, matches the
    // series and returns "T2 · E3". Any other embedded title falls through.
    trailingCode.matchEntire(clean)?.let { trailing ->
        val embeddedTitle = trailing.groupValues[1]
            .replace(Regex("\\s*\\(\\d{4}\\)\\s*$"), "")
            .trim()
        if (embeddedTitle.equals(seriesTitle.trim(), ignoreCase = true)) {
            // Groups hold at most three digits, so toInt cannot overflow.
            val season = trailing.groupValues[2].toInt()
            val episode = trailing.groupValues[3].toInt()
            return "T$season · E$episode"
        }
    }
    val titled = titledEpisode.find(clean) ?: return clean
    // Example: "Show - S01E02 - Pilot" with series "Show" returns "Pilot". A leading S/E code in
    // the prefix is also removed before the comparison.
    val prefix = clean.substring(0, titled.range.first)
        .replace(Regex("^S\\d{1,3}E\\d{1,3}[\\s_:-]+", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\s*\\(\\d{4}\\)\\s*$"), "")
        .trim()
    val displayTitle = clean.substring(titled.range.last + 1).trim()
    return if (prefix.equals(seriesTitle.trim(), ignoreCase = true) && displayTitle.isNotBlank()) {
        displayTitle
    } else {
        clean
    }
}

fun Title.normalizedVod(): Title {
    // Kinds other than movie, series, episode and live are returned unchanged.
    if (kind !in setOf("movie", "series", "episode")) return if (kind == "live") normalizedLive() else this
    var parsed = readableMetadata(title)
    val tags = linkedSetOf<String>()
    // Each pass removes at most one prefix tag and one suffix tag, so eight rounds peel stacked
    // tags such as "(HD) [LATINO] Name [4K]". A tag that is not technical stays and blocks further
    // stripping on its side.
    repeat(8) {
        parsed = parsed.replace(prefixTag) { match ->
            if (technical.matches(match.groupValues[1].trim())) "" else match.value
        }.trim()
        parsed = parsed.replace(suffixTag) { match ->
            val value = match.groupValues[1].trim()
            // A suffix equal to the title's own year is dropped too.
            if (technical.matches(value) || (year > 0 && value == year.toString())) "" else match.value
        }.trim()
        // A capture marker is removed only if some text remains, so a title that is only "[CAM]"
        // keeps it; removed markers are uppercased into tags.
        captureEditionTag.find(parsed)?.let { match ->
            if (parsed.removeRange(match.range).isNotBlank()) {
                parsed = parsed.removeRange(match.range).trim()
                tags += match.groupValues[1].uppercase(Locale.ROOT)
            }
        }
    }
    parsed = parsed.ifBlank { readableMetadata(title) }
    // An existing sourceTitle is kept; otherwise the raw title is recorded whenever parsing
    // changed it, including changes made by readableMetadata alone.
    val cleaned = sourceTitle ?: title.takeIf { parsed != title }
    // The existing edition comes first, and tags it already contains are not repeated. Example:
    // edition "Extendida" plus TS gives "Extendida · TS". An empty result becomes null.
    val releaseMarkers = listOfNotNull(edition?.takeIf(String::isNotBlank)) +
        tags.filterNot { marker -> edition?.contains(marker) == true }
    val displayEdition = releaseMarkers.joinToString(" · ").takeIf(String::isNotBlank)
    val cleanTagline = readableMetadata(tagline)
    val cleanOverview = readableMetadata(overview)
    val cleanCast = readableMetadata(cast)
    val cleanDirector = readableMetadata(director)
    val cleanGenres = genres.map(::readableMetadata)
        .filter(String::isNotBlank)
        .distinct()
    // Normalize untrusted provider metadata; out-of-range values are dropped.
    val cleanYear = year.takeIf { it in 1870..2200 } ?: 0
    // Example: "8" becomes "8.0". "0", "NaN" and values above 10 become "". Locale.ROOT keeps a
    // dot as the decimal separator.
    val cleanRating = rating.toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 && it <= 10.0 }
        ?.let { String.format(Locale.ROOT, "%.1f", it) }
        .orEmpty()
    // Negative durations become 0.
    val cleanMinutes = minutes.coerceAtLeast(0)
    val cleanPoster = artworkUrl(poster)
    val cleanBackdrop = artworkUrl(backdrop)
    val cleanLanguages = languages.map(::readableMetadata)
        .filter(String::isNotBlank)
        .distinct()
    return copy(
        title = parsed,
        sourceTitle = cleaned,
        edition = displayEdition,
        tagline = cleanTagline,
        overview = cleanOverview,
        cast = cleanCast,
        director = cleanDirector,
        year = cleanYear,
        genres = cleanGenres,
        rating = cleanRating,
        minutes = cleanMinutes,
        poster = cleanPoster,
        backdrop = cleanBackdrop,
        languages = cleanLanguages,
    )
}
