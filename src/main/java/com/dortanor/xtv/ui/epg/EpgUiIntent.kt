/*
 * Closed set of actions the guide's view model can receive, each carrying the category, channel,
 * channel id, pin or home request it acts on, so handlers can match every case exhaustively.
 */
package com.dortanor.xtv.ui.epg

import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.ui.home.HomeLiveRequest

sealed interface EpgUiIntent {
    data class SelectCategory(val categoryId: String?) : EpgUiIntent
    data class ChannelFocused(val channel: ChannelEntity) : EpgUiIntent
    data class Tune(val channel: ChannelEntity) : EpgUiIntent
    data object ExitFullscreen : EpgUiIntent
    data class EnsureGuide(val channelId: String) : EpgUiIntent
    data object RetryPlayback : EpgUiIntent
    data object SyncChannels : EpgUiIntent
    data class RetryGuide(val channelId: String) : EpgUiIntent
    data class SubmitAdultPin(val pin: String) : EpgUiIntent
    data object DismissAdultPin : EpgUiIntent
    data class HomeRequest(val request: HomeLiveRequest) : EpgUiIntent
}
