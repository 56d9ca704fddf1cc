package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Selecciona el canal y el programa pulsados y lleva el foco al panel de info. */
internal fun channelClickAction(
    channel: ChannelEntity,
    program: LiveEpgProgramDto,
    scope: CoroutineScope,
    selectedChannel: MutableState<ChannelEntity?>,
    selectedProgram: MutableState<LiveEpgProgramDto?>,
    infoFocus: FocusRequester,
): () -> Unit = {
    selectedChannel.value = channel
    selectedProgram.value = program
    scope.launch { focusInfoAfterFrame(infoFocus) }
}
