/*
 * Filters player observations by request: both functions act only when the observed id equals the
 * non-blank current request id.
 */
package com.dortanor.xtv.player

fun PlayerUiState.withObservedVodPosition(
    observedRequestId: String?,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long
): PlayerUiState {
    val activeRequest = currentRequestId
    // Returns the state unchanged for stale ids or non-VOD domains, so a late callback cannot
    // overwrite newer state.
    if (activeRequest.isNullOrBlank() || observedRequestId != activeRequest || domain !in setOf(ContentDomain.VOD_MOVIE, ContentDomain.VOD_SERIES)) return this

    // Clamps to zero, then to a known limit; limit 5000 with 7000 gives 5000, and limit 0 leaves
    // 7000.
    fun boundedValue(limitMs: Long, value: Long): Long = value.coerceAtLeast(0).let { bounded ->
        if (limitMs > 0) bounded.coerceAtMost(limitMs) else bounded
    }

    val normalizedDuration = durationMs.coerceAtLeast(0)
    return copy(
        currentPositionMs = boundedValue(normalizedDuration, positionMs),
        durationMs = normalizedDuration,
        bufferedPositionMs = boundedValue(normalizedDuration, bufferedMs)
    )
}

fun PlayerUiState.shouldRecordInitialFrame(observedRequestId: String?): Boolean {
    val activeRequest = currentRequestId
    return !activeRequest.isNullOrBlank() && observedRequestId == activeRequest && !firstFrameRendered
}
