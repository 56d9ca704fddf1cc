package com.dortanor.xtv.ui.epg

import androidx.compose.ui.geometry.Rect
import com.dortanor.xtv.data.local.ChannelEntity

/**
 * Pairs a channel with its on-screen bounds and a held flag.
 */
internal data class LiveOptions(val channel: ChannelEntity, val bounds: Rect, val held: Boolean)
