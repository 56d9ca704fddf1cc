/*
 * Decides whether the "next episode" offer shows near the end of playback.
 */
@file:JvmName("SeriesPlaybackContextKt")

package com.dortanor.xtv.player

/**
 * Oferece o próximo episódio nos últimos 10% da duração, limitado aos 30 s finais,
 * e só enquanto a posição não passar da duração.
 */
fun shouldOfferNextEpisode(positionMs: Long, durationMs: Long, hasNext: Boolean): Boolean {
    if (!hasNext || durationMs <= 0L) return false
    // At 2,400,000 ms, a tenth would be 240,000, capped to 30,000, so the offer starts at
    // 2,370,000.
    val revealAt = durationMs - minOf(30_000L, durationMs / 10)
    return positionMs in revealAt..durationMs
}
