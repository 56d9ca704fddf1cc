/*
 * An episode to play, given by id and title. The extension defaults to mp4.
 */
package com.dortanor.xtv.player

data class EpisodePlaybackEntry(
    val id: String,
    val title: String,
    val extension: String = "mp4"
)
