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
        kickoffUtcMillis = kickoffUtc,
        expiresAtUtcMillis = clock.expiresAtUtc,
        sourceStatus = status,
        primaryChannelId = channel.id,
        broadcastChannelId = channel.id,
        channelProvider = "XTV",
        sources = sourceOptions.map { source ->
            LiveEventSourceDto(
                channelId = source.channelId,
                label = source.name,
                available = true,
                releaseNotAfterUtcMillis = clock.expiresAtUtc,
                sourceTag = "BROADCASTER",
            )
        },
        hero = LiveEventHeroDto(
            eventId = eventId,
            title = title,
            imageUrl = hero?.url.orEmpty(),
            imageGenerationKind = if (hero?.role == "EVENT_PHOTO") "VERIFIED_EVENT_IMAGE" else "XTV_COMPOSITION",
            expiresAtUtcMillis = clock.expiresAtUtc,
        ),
        homeTeamImageUrl = displayAssets?.homeTeamBadge?.url,
        awayTeamImageUrl = displayAssets?.awayTeamBadge?.url,
        competitionImageUrl = displayAssets?.competitionLogo?.url,
    )
}
