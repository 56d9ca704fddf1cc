/*
 * Builds a movie exploration list that keeps the input order: it validates first, then drops the
 * current title and keeps only the first entry per id.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.Title

/** Candidatos para explorar películas: sólo títulos de tipo movie con id y título,
 * sin re-proponer el actual y sin duplicados por id. Puro → testeable sin framework. */
fun movieExploreCandidates(
    published: List<Title>,
    currentId: String?,
): List<Title> {
    val identifying = published.filter { it.kind == "movie" && it.id.isNotBlank() && it.title.isNotBlank() }
    // A null currentId excludes nothing.
    return identifying.filter { it.id != currentId }.distinctBy { it.id }
}
