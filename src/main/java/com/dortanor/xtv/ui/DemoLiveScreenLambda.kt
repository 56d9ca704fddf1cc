/*
 * Acts as a list-building block for a TV lazy list: it holds the channel list, the playback
 * coordinator, and the category, playing-channel and focused-channel states. Each time it is
 * invoked, it forwards all of them with the list scope to DemoLiveScreen2.invokeLambda.
 */
package com.dortanor.xtv.ui

internal class DemoLiveScreenLambda(
    private val channels: List<com.dortanor.xtv.data.local.ChannelEntity>,
    private val coordinator: com.dortanor.xtv.player.PlaybackCoordinator,
    private val category: androidx.compose.runtime.State<String>,
    private val playingChannel: androidx.compose.runtime.MutableState<com.dortanor.xtv.data.local.ChannelEntity>,
    private val focusedChannel: androidx.compose.runtime.MutableState<com.dortanor.xtv.data.local.ChannelEntity>
) : kotlin.jvm.functions.Function1<androidx.tv.foundation.lazy.list.TvLazyListScope, kotlin.Unit> {
    override fun invoke(listScope: androidx.tv.foundation.lazy.list.TvLazyListScope) {
        com.dortanor.xtv.ui.DemoLiveScreen2.invokeLambda(
            channels,
            coordinator,
            category,
            playingChannel,
            focusedChannel,
            listScope
        )
    }
}
