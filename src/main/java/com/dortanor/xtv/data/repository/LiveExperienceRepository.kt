/*
 * Normalizes live channel text so search queries and channel names compare alike.
 */
package com.dortanor.xtv.data.repository

import java.text.Normalizer
import java.util.Locale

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
