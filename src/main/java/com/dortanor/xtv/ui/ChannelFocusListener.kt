/*
 * Focus-change callback for one channel item. Every focus event records whether the item is
 * focused. Gaining focus also stores this channel as the focused one and passes its stream ID to
 * the coordinator.
 */
package com.dortanor.xtv.ui

internal class ChannelFocusListener(
    private val channel: com.dortanor.xtv.data.local.ChannelEntity,
    private val coordinator: com.dortanor.xtv.player.PlaybackCoordinator,
    private val isItemFocused: androidx.compose.runtime.MutableState<Boolean>,
    private val focusedChannel: androidx.compose.runtime.MutableState<com.dortanor.xtv.data.local.ChannelEntity>
) : (androidx.compose.ui.focus.FocusState) -> Unit {
    override fun invoke(focusState: androidx.compose.ui.focus.FocusState) {
        isItemFocused.value = focusState.isFocused
        // Losing focus leaves the focused channel and the coordinator unchanged.
        if (focusState.isFocused) {
            focusedChannel.value = channel
            coordinator.setFocusedChannel(channel.streamId)
        }
    }
}
