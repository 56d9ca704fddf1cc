/*
 * Holds a restored player detail: its envelope, media, optional series data and load status,
 * starting as loading.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.SeriesDetailDto

data class PlayerRestoredState(
    val envelope: PlayerResumeEnvelope,
    val media: Title,
    val series: SeriesDetailDto? = null,
    val loading: Boolean = true,
    val error: String? = null
)
