/*
 * Stores the arguments of epgScreenLambda44 for one channel and event so the call can be replayed
 * with just a composer and a flags value; invoke casts both and forwards them after the eleven
 * stored fields.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEventDto

/**
 * channel, event and modifier are non-null here, unlike the nullable channel and event held by
 * EpgScreenLambda13.
 */
internal class EpgScreenLambda44(
    private val channel: ChannelEntity,
    private val event: LiveEventDto,
    private val timeMillis: Long,
    private val isLive: Boolean,
    private val isPlaying: Boolean,
    private val onClick: Function0<Unit>,
    private val onLongClick: Function0<Unit>,
    private val isFocused: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(composer: Any?, changedFlags: Any?) {
        // Throws on the casts if composer is not a Composer or changedFlags is not an Int.
        epgScreenLambda44(
                this.channel,
                this.event,
                this.timeMillis,
                this.isLive,
                this.isPlaying,
                this.onClick,
                this.onLongClick,
                this.isFocused,
                this.modifier,
                this.changed,
                this.changed1,
                composer as Composer,
                changedFlags as Int,
            )
    }
}
