package com.dortanor.xtv.player

/** A selectable audio or non-audio track. */
data class TrackInfo(
    val id: String,
    val label: String,
    val language: String?,
    val isSelected: Boolean,
    val isAudio: Boolean
)
