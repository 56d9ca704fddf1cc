/*
 * Describes one serializable live-listing row that pairs an optional channel or event with its
 * current and next programme.
 */
package com.dortanor.xtv.data.network

import com.dortanor.xtv.data.local.ChannelEntity
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys: kind becomes CHANNEL and unset
 * parts stay null.
 */
@Serializable
data class LiveExperienceRowDto(
    val kind: String = "CHANNEL",
    val key: String = "",
    val categoryId: String = "",
    val channel: ChannelEntity? = null,
    val event: LiveEventDto? = null,
    val currentProgram: LiveEpgProgramDto? = null,
    val nextProgram: LiveEpgProgramDto? = null,
    val groupId: String? = null,
)
