package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.dortanor.xtv.data.local.ChannelEntity
import kotlinx.coroutines.flow.first

// Waits until the channel with the remembered stream id is loaded and returns its index.
private suspend fun exactIndex(
    currentChannelCount: State<Int>,
    rememberedId: String,
    currentGetChannel: State<(Int) -> ChannelEntity?>,
): Int? = snapshotFlow {
    (0 until currentChannelCount.value).firstOrNull { currentGetChannel.value(it)?.streamId == rememberedId }
}.first { it != null }
