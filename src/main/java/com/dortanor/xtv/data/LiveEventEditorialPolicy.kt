/*
 * Chooses editorial presentation for a live event. Artwork falls back from a verified hero image
 * to a per-sport image URL. The broadcaster name comes from the source whose stream matches the
 * assigned stream.
 */
package com.dortanor.xtv.data

import com.dortanor.xtv.data.network.LiveEventDto

private val r02ArtworkSports = setOf(
    "FOOTBALL",
    "BASKETBALL",
    "BASEBALL",
    "TENNIS",
    "HOCKEY",
    "VOLLEYBALL",
    "AMERICAN_FOOTBALL",
    "MOTORSPORT",
    "MMA_BOXING",
    "BOXING",
    "MMA",
    "WRESTLING",
    "GOLF",
)

/**
 * Artwork for editorial cards: the verified hero image if there is one, otherwise the
 * per-sport fallback image (OTHER for sports without their own artwork).
 */
fun liveEventEditorialArtwork(event: LiveEventDto?): String? {
    if (event == null) return null
    sports72VerifiedImage(event.hero.imageUrl, event.hero.artworkKind)?.let { return it }
    // Sports outside the set map to OTHER, so CRICKET gives OTHER.png.
    val sport = event.sport.takeIf { it in r02ArtworkSports }
    return "https://api.streamco.example/api/v1/content/live/r02-art/${sport ?: "OTHER"}.png"
}

/** Name of the source bound to the event's assigned stream, or null when none is assigned. */
fun liveEventBoundBroadcaster(event: LiveEventDto?): String? {
    val assignedStreamId = event?.let { assignedEventStreamId(it) } ?: return null
    // A matching source with a blank name still yields null.
    return event.sources.firstOrNull { it.streamId == assignedStreamId }?.name?.takeIf { it.isNotBlank() }
}
