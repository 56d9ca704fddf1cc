/*
 * Lookups the sports arena panels accept for richer event rows: team names of a league event and
 * a poster image, each keyed by event id. No source in the app fills them yet, so they are empty
 * and the panels fall back to the event's own fields.
 */
package com.dortanor.xtv.ui.components.livesports

/** Home and away team names by event id. */
val leagueTeamsById: Map<String, Pair<String, String>> = emptyMap()

/** Poster image URL by event id. */
val posterById: Map<String, String> = emptyMap()
