/*
 * Builds four home rows from a catalog list and a resume list. Resume items are filtered first,
 * and their keys and series keys are then removed from the catalog. The catalog supplies top-five
 * movie and series rows, and the leftovers fill an interleaved discover row. trusted gates every
 * input item, and score orders the featured rows.
 */
package com.dortanor.xtv.ui.home

internal object HomeFourRowsPolicy {
    /**
     * Matches titles made of only "#", digits and empty parentheses, such as "#12 ( )".
     */
    private val placeholder = Regex("^#\\d+\\s*\\(\\s*\\)$")
    private val htmlTags = Regex("<[^>]*>")

    internal fun trusted(item: HomeItem): Boolean {
        val title = item.media.title.trim()
        // The title is trimmed first, so surrounding whitespace counts toward neither the
        // 240-character limit nor the placeholder match.
        return item.media.id.isNotBlank() &&
            title.any(Char::isLetter) &&
            !title.matches(placeholder) &&
            !title.contains(htmlTags) &&
            title.length <= 240
    }

    // Valid ratings count as-is; any artwork adds a small bonus regardless of rating.
    private fun score(item: HomeItem): Double = (item.media.rating.toDoubleOrNull()
        ?.takeIf { it in 0.0..10.0 }
        ?: 0.0) +
        (if (item.media.poster.isNotBlank() || item.media.backdrop.isNotBlank()) 0.5 else 0.0)

    fun project(catalogInput: List<HomeItem>, resumeInput: List<HomeItem>): HomeFourRows {
        val resume = resumeInput.asSequence()
            .filter(::trusted)
            .filter { it.media.kind == "movie" || (it.media.kind == "episode" && !it.seriesId.isNullOrBlank()) }
            .filter { it.progress?.let(::isResumeEligible) == true }
            .distinctBy(HomeItem::key)
            .take(16)
            .toList()
        val excluded = buildSet {
            resume.forEach { add(it.key) }
            // Adds "series::<seriesId>", so a catalog item with that key is dropped while one of
            // its episodes is being resumed.
            resume.mapNotNull(HomeItem::seriesId).forEach { add("series::$it") }
        }
        val catalog = catalogInput.asSequence()
            .filter(::trusted)
            .filter { it.media.kind == "movie" || it.media.kind == "series" }
            .distinctBy(HomeItem::key)
            .filterNot { it.key in excluded }
            .toList()
        val movies = projectFeatured(catalog, "movie")
        val series = projectFeatured(catalog, "series")
        val used = (movies + series).map(HomeItem::key).toSet()
        val remainingMovies = catalog.filter { it.key !in used }.filter { it.media.kind == "movie" }
        val remainingSeries = catalog.filter { it.key !in used }.filter { it.media.kind == "series" }
        // Interleave remaining movies and series.
        val discover = buildList {
            // For example, 3 remaining movies and 1 series give M1, S1, M2, M3.
            val depth = maxOf(remainingMovies.size, remainingSeries.size)
            repeat(depth) { index ->
                remainingMovies.getOrNull(index)?.let(::add)
                remainingSeries.getOrNull(index)?.let(::add)
                // A round can add two items, so 19 can become 21; take(20) trims the extra one.
                if (size >= 20) return@buildList
            }
        }.take(20)
        return HomeFourRows(resume, movies, series, discover)
    }

    private fun projectFeatured(items: List<HomeItem>, kind: String): List<HomeItem> = items
        .filter { it.media.kind == kind }
        .sortedWith(compareByDescending<HomeItem> { score(it) }
            .thenBy { it.media.title.lowercase() })
        .take(5)
}
