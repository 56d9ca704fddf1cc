package com.dortanor.xtv.ui.player

import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto

/** Channels, categories and programs of the live guide, with their loading and error state. */
data class PlayerLiveGuideState(
    val channels: List<ChannelEntity> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val programs: List<LiveEpgProgramDto>? = null,
    val programError: String? = null,
)
