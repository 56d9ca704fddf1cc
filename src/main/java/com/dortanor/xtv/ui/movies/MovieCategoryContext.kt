/*
 * Sorts provider movie categories into platform, genre and other groups. Names are normalized and
 * matched as whole-word phrases against fixed platform and genre lists. Canonical collections come
 * first among platforms. Every remaining provider category lands in exactly one group.
 */
package com.dortanor.xtv.ui.movies

import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.ui.components.platformAssetKey
import java.text.Normalizer
import java.util.Locale

fun classifyMovieCategory(category: CategoryDto): MovieCategoryKind {
    val key = category.name.normalizedCategoryName()
    if (key.isEmpty()) return MovieCategoryKind.OTHER
    // Normalization strips the plus sign and leaves only "STAR", so the raw trimmed name is
    // checked here as well.
    if (category.name.trim().equals("Star+", ignoreCase = true) || key.hasPhrase("STAR PLUS")) {
        return MovieCategoryKind.PLATFORM
    }
    // Platforms are checked before genres, so a name such as "NETFLIX DRAMA" is classed as
    // PLATFORM.
    if (platformNames.any { key.hasPhrase(it) }) return MovieCategoryKind.PLATFORM
    if (genreNames.any { key.hasPhrase(it) }) return MovieCategoryKind.GENRE
    return MovieCategoryKind.OTHER
}

fun movieCategoryGroups(
    provider: List<CategoryDto>,
    canonicalCollections: List<CategoryDto> = emptyList(),
): MovieCategoryGroups {
    // Drops blank ids and the id "all" in any case, and keeps only the first category for each id.
    val cleanProvider = provider.filter { it.id.isNotBlank() && it.id.lowercase(Locale.ROOT) != "all" }.distinctBy { it.id }
    val cleanCollections = canonicalCollections
        .filter { it.id.startsWith("xtv-collection:") && it.name.isNotBlank() }
        .distinctBy { it.id }
    val fixedPlatformKeys = cleanCollections.map { it.name.normalizedCategoryName() }.toSet()
    val providerPlatforms = cleanProvider
        .filter { classifyMovieCategory(it) == MovieCategoryKind.PLATFORM }
        .filterNot { it.name.normalizedCategoryName() in fixedPlatformKeys }
    val platforms = (cleanCollections + providerPlatforms)
        .distinctBy { platformAssetKey(it.name) ?: it.name.normalizedCategoryName() }
    val providerIdsShownAsPlatforms = platforms.map { it.id }.toSet()
    val genres = cleanProvider
        .filter { it.id !in providerIdsShownAsPlatforms && classifyMovieCategory(it) == MovieCategoryKind.GENRE }
    val genreIds = genres.map { it.id }.toSet()
    val other = cleanProvider
        .filter { it.id !in providerIdsShownAsPlatforms && it.id !in genreIds }
    return MovieCategoryGroups(platforms = platforms, genres = genres, other = other)
}

/**
 * For example, "Acción & Aventura" becomes "ACCION AVENTURA": NFD splits off the accent, the marks
 * are removed, each run of other characters becomes one space, and the result is trimmed.
 */
private fun String.normalizedCategoryName(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .uppercase(Locale.ROOT)
        .replace(Regex("[^A-Z0-9]+"), " ")
        .trim()
        .replace(Regex("\\s+"), " ")

/**
 * Padding both sides with spaces means "MAX" matches "HBO MAX" but not "MAXIMO".
 */
private fun String.hasPhrase(phrase: String): Boolean =
    " $this ".contains(" $phrase ")

private val platformNames = listOf(
    "NETFLIX",
    "PRIME VIDEO",
    "AMAZON PRIME",
    "DISNEY PLUS",
    "DISNEY",
    "HBO MAX",
    "MAX",
    "APPLE TV",
    "PARAMOUNT PLUS",
    "PARAMOUNT",
    "HULU",
    "CRUNCHYROLL",
    "VIX",
    "PEACOCK",
    "MUBI",
)

private val genreNames = listOf(
    "ACCION",
    "COMEDIA",
    "DRAMA",
    "TERROR",
    "HORROR",
    "CIENCIA FICCION",
    "SCI FI",
    "AVENTURA",
    "FANTASIA",
    "ROMANCE",
    "SUSPENSO",
    "THRILLER",
    "ANIMACION",
    "ANIME",
    "DOCUMENTAL",
    "MUSICAL",
    "GUERRA",
    "CRIMEN",
    "FAMILIAR",
    "INFANTIL",
    "MISTERIO",
    "WESTERN",
)
