/*
 * Builds a new return context from the latest snapshot plus one selection and passes it to a
 * callback; the class keeps no state, so each capture reads the snapshot again.
 */
package com.dortanor.xtv.ui.player

/**
 * Takes the current [PlayerReturnContext] from [snapshot], merges the given
 * selection into it via [capture] and passes the result to [emit].
 * The current focus key is kept when none is given.
 */
class PlayerOrigin(
    private val snapshot: () -> PlayerReturnContext,
    private val emit: (PlayerReturnContext) -> Unit,
) {
    /**
     * The three optional ids are always overwritten, so a call without them clears earlier values
     * to null; only focusKey falls back to the current one.
     */
    fun capture(
        contentId: String,
        seriesId: String? = null,
        seasonNumber: Int? = null,
        episodeId: String? = null,
        focusKey: String? = null,
    ) {
        // Read once, so the copied fields and the fallback focus key come from the same snapshot.
        val current = snapshot()
        emit(
            current.copy(
                contentId = contentId,
                seriesId = seriesId,
                seasonNumber = seasonNumber,
                episodeId = episodeId,
                focusKey = focusKey ?: current.focusKey,
            ),
        )
    }
}
