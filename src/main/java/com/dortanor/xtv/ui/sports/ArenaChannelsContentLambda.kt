/*
 * Holds every argument of one arenaChannels call so that the same call can be run again later with
 * a fresh Composer. Invoking it forwards the stored channel lists, title, callbacks, selection and
 * column settings unchanged. It then passes changedFlags, followed by the composer and changed
 * values supplied at call time.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.runtime.Composer
import com.dortanor.xtv.data.network.SportsHomeChannelDto

class ArenaChannelsContentLambda(
    private val channels: List<SportsHomeChannelDto>,
    private val favoriteChannels: List<SportsHomeChannelDto>,
    private val liveChannels: List<SportsHomeChannelDto>,
    private val upcomingChannels: List<SportsHomeChannelDto>,
    private val title: String,
    private val onChannelClick: (SportsHomeChannelDto) -> Unit,
    private val onChannelFocus: ((SportsHomeChannelDto) -> Unit)?,
    private val onChannelSelected: ((SportsHomeChannelDto) -> Unit)?,
    private val onHeaderClick: (() -> Unit)?,
    private val subtitle: String?,
    private val onViewAll: (() -> Unit)?,
    private val selectedIndex: Int,
    private val columnCount: Int,
    private val changedFlags: Int
) : (Composer, Int) -> Unit {
    /**
     * The argument order must match arenaChannels exactly. The stored changedFlags and the
     * incoming changed are separate values, and both are passed through without either replacing
     * the other.
     */
    override fun invoke(composer: Composer, changed: Int) {
                arenaChannels(
                    channels,
                    favoriteChannels,
                    liveChannels,
                    upcomingChannels,
                    title,
                    onChannelClick,
                    onChannelFocus,
                    onChannelSelected,
                    onHeaderClick,
                    subtitle,
                    onViewAll,
                    selectedIndex,
                    columnCount,
                    changedFlags,
                    composer,
                    changed
                )
    }
}
