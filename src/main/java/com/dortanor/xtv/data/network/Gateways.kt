/*
 * Maps an XceMappedItem into a LiveEventDto, using one channel id for both channel fields. Every
 * source option is marked available, and the event, its sources and its hero all take the item's
 * clock expiry.
 */
package com.dortanor.xtv.data.network

fun XceMappedItem.toLiveEvent(): LiveEventDto {
    // Prefer the explicit hero, then the event photo, then abstract artwork.
    val hero = heroAsset ?: displayAssets?.eventPhoto ?: displayAssets?.abstractArtwork
    // The hero is tagged VERIFIED_EVENT_IMAGE only when the chosen asset has role EVENT_PHOTO.
    // With no asset at all, the image URL is an empty string and the kind is XTV_COMPOSITION.
    return LiveEventDto(
        id = eventId,
        title = title,
        competition = competition,
        sport = sport,
        fixtureStartUtc = kickoffUtc,
        expiresAt = clock.expiresAtUtc,
        status = status,
        primaryStreamId = channel.id,
        representativeStreamId = channel.id,
        agendaOrigin = "XTV",
        sources = sourceOptions.map { source ->
            LiveEventSourceDto(
                streamId = source.channelId,
                name = source.name,
                available = true,
                availabilityExpiresAt = clock.expiresAtUtc,
                feed = "BROADCASTER",
            )
        },
        hero = LiveEventHeroDto(
            eventId = eventId,
            title = title,
            imageUrl = hero?.url.orEmpty(),
            artworkKind = if (hero?.role == "EVENT_PHOTO") "VERIFIED_EVENT_IMAGE" else "XTV_COMPOSITION",
            expiresAt = clock.expiresAtUtc,
        ),
        homeBadgeUrl = displayAssets?.homeTeamBadge?.url,
        awayBadgeUrl = displayAssets?.awayTeamBadge?.url,
        competitionBadgeUrl = displayAssets?.competitionLogo?.url,
    )
}
