/*
 * Stateless Home helpers for keys, display text, resume eligibility, hero navigation and variant
 * choice.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.network.SportsEventDto

/**
 * Pure home domain helpers.
 */
fun Title.homeKey(): String = "${kind}::${id}"

/**
 * Any episode with a series id shares one per-series key, so favouring it marks the whole show.
 */
fun HomeItem.favoriteKey(): String =
    if (media.kind == "episode" && !seriesId.isNullOrBlank()) {
        "series::${seriesId}"
    } else media.homeKey()

/**
 * Matches provider titles such as "#12 ( )" that carry no real name.
 */
private val emptyProviderTitle = Regex("""^#\d+\s*\(\s*\)$""")

fun readableHomeMetadata(value: String): String =
    value.takeIf { text -> text.any { it.isLetter() } }.orEmpty()

/**
 * Returns null when the year is not positive or already in the title, e.g. "Dune (2021)" with
 * 2021.
 */
fun homeYearMetadata(title: String, year: Int): String? =
    year.takeIf { it > 0 && !title.contains("($it)") }?.toString()

fun homeHeroDisplayTitle(raw: String, recovery: Boolean): String {
    val trimmed = raw.trim()
    return if (trimmed.isBlank() || trimmed.matches(emptyProviderTitle))
        if (recovery) "Reproducción interrumpida" else "Contenido sin título" else trimmed
}

fun isResumeEligible(progress: ProgressEntity): Boolean {
    if (progress.durationMs <= 0) return false
    val completion = progress.progressMs.toDouble() / progress.durationMs
    // 30 s of a 1000 s title is 3% and resumable, while 960 s is 96% and counts as finished.
    return completion >= 0.02 && completion < 0.95
}

fun SportsEventDto.isPlayableLive(): Boolean =
    homeEventStatus(this) == HomeEventStatus.LIVE && playable && !liveChannelId.isNullOrBlank()

/**
 * Wraps around: LEFT from 0 of 5 gives 4. Other directions, or fewer than two items, give null.
 */
fun adjacentHeroIndex(index: Int, count: Int, direction: HomeDirection): Int? {
    if (count < 2) return null
    return when (direction) {
        HomeDirection.LEFT -> (index - 1 + count) % count
        HomeDirection.RIGHT -> (index + 1) % count
        else -> null
    }
}

fun homeVariant(recovery: Boolean, events: List<SportsEventDto>, resumes: Int): HomeVariant = when {
    recovery -> HomeVariant.RECOVERY
    events.any { it.isPlayableLive() } -> HomeVariant.LIVE_EVENT
    resumes > 0 -> HomeVariant.RETURNING
    else -> HomeVariant.DISCOVERY
}
