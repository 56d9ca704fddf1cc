/*
 * Finds the current episode in a fixed copy of the list and offers its neighbours for previous and
 * next navigation.
 */
package com.dortanor.xtv.player

class EpisodePlaylist(entries: List<EpisodePlaybackEntry>, currentEpisodeId: String) {
    private val episodes = entries.toList()
    /**
     * Is -1 when the id is absent, which makes both hasPrevious and hasNext false.
     */
    private val currentIndex = episodes.indexOfFirst { it.id == currentEpisodeId }

    val hasPrevious: Boolean get() = currentIndex > 0
    val hasNext: Boolean get() = currentIndex >= 0 && currentIndex < episodes.lastIndex

    fun previous(): EpisodePlaybackEntry? = if (hasPrevious) episodes[currentIndex - 1] else null
    fun next(): EpisodePlaybackEntry? = if (hasNext) episodes[currentIndex + 1] else null
}
