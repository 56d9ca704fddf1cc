/*
 * Builds one channel row of a lazy list from its index. It looks up the channel, works out the
 * playing, preview and favourite flags and an optional event, and passes them to LiveChannelRow
 * with a chained modifier. That modifier records the row's root bounds in the shared rowBounds map
 * so the context-input callback can anchor LiveOptions to the row, and it attaches focus
 * requesters and sends preview key events through onChannelPreviewKey. On focus it writes zone and
 * lastChannel before calling onChannelFocused, so that state is already updated when the callback
 * runs.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveExperienceRowDto
import com.dortanor.xtv.data.publishedEventHasChannel
import com.dortanor.xtv.ui.components.xtvContextInput
import kotlinx.coroutines.CoroutineScope

/**
 * Holds list-wide state that every item shares. The MutableState fields (options, zone,
 * lastChannel, inlineSearch) are written or read by each row, so all rows see one another's
 * changes.
 */
private class LiveChannelItem(
    private val getChannel: (Int) -> ChannelEntity?,
    private val channelAnchorIndex: Int?,
    private val onChannelClicked: (ChannelEntity) -> Unit,
    private val rowBounds: MutableMap<String, Rect>,
    private val categoryId: String?,
    private val eventRows: Map<String, LiveExperienceRowDto>,
    private val standaloneAgendaNow: Long,
    private val playingChannelId: String?,
    private val previewingChannelId: String?,
    private val favoriteIds: Set<String>,
    private val channelTarget: FocusRequester,
    private val firstSearchResult: FocusRequester,
    private val scope: CoroutineScope,
    private val categoriesScroll: LazyListState,
    private val selectedMenuIndex: Int,
    private val inlineSearch: MutableState<Boolean>,
    private val showEventFilters: Boolean,
    private val lastChannel: MutableState<String>,
    private val onChannelFocused: (ChannelEntity) -> Unit,
    private val options: MutableState<LiveOptions?>,
    private val infoTarget: FocusRequester,
    private val filterTarget: FocusRequester,
    private val categoryTarget: FocusRequester,
    private val zone: MutableState<String>,
    private val searchTarget: FocusRequester,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An index with no channel renders nothing, because the null lookup returns before any
        // modifier or row is built.
        val channel = getChannel(index) ?: return
        // Only the row whose index equals channelAnchorIndex gets channelTarget. For example, with
        // an anchor of 3, only item 3 can receive it, and when the anchor is null no row does.
        val canFocus = channelAnchorIndex == index
        val onClick = { onChannelClicked(channel) }
        // The map is keyed by streamId and overwritten on every layout pass, so two rows with the
        // same streamId share one entry. A context input that arrives before the first layout
        // finds no entry and uses Rect.Zero.
        val optionsModifier =
            Modifier
                .onGloballyPositioned { rowBounds[channel.streamId] = it.boundsInRoot() }
                .xtvContextInput(onClick) { d ->
                    options.value = LiveOptions(channel, rowBounds[channel.streamId] ?: Rect.Zero, d)
                }
        // The event is looked up only in the events category, so rows in every other category
        // always get a null event.
        val eventOnChannel =
            if (categoryId == LIVE_CATEGORY_EVENTS) {
                val e = eventRows[channel.streamId]?.event
                // takeIf keeps the event only when publishedEventHasChannel returns true for the
                // current agenda time, so the same row can lose its event as standaloneAgendaNow
                // moves.
                e?.takeIf {
                    publishedEventHasChannel(
                        it,
                        standaloneAgendaNow,
                    )
                }
            } else {
                null
            }
        val chPlaying = playingChannelId == channel.streamId
        val chPreview = previewingChannelId == channel.streamId
        val chFav = channel.streamId in favoriteIds
        LiveChannelRow(
            channel = channel,
            eventOnChannel = eventOnChannel,
            standaloneAgendaNowEpochMs = standaloneAgendaNow,
            playingOnThisTile = chPlaying,
            previewingOnThisChannel = chPreview,
            onClick = onClick,
            isFavorite = chFav,
            modifier =
                optionsModifier
                    .then(
                        if (canFocus) {
                            // An empty Modifier leaves the chain unchanged, so rows that are not
                            // the anchor get no requester.
                            Modifier.focusRequester(channelTarget)
                        } else {
                            Modifier
                        },
                    ).then(
                        if (inlineSearch.value && index == 0) {
                            Modifier.focusRequester(firstSearchResult)
                        } else {
                            Modifier
                        },
                    ).onPreviewKeyEvent(
                        ListNavigationKeyHandler(
                            infoTarget = infoTarget,
                            index = index,
                            categoryId = categoryId,
                            showEventFilters = showEventFilters,
                            filterTarget = filterTarget,
                            scope = scope,
                            categoriesScroll = categoriesScroll,
                            selectedMenuIndex = selectedMenuIndex,
                            categoryTarget = categoryTarget,
                            zone = zone,
                            inlineSearch = inlineSearch,
                            searchTarget = searchTarget,
                        ),
                    ).onFocusChanged {
                        // Only gaining focus is acted on; losing focus changes nothing, so zone
                        // and lastChannel keep the values set by the last focused row.
                        if (it.isFocused) {
                            zone.value = "channels"
                            lastChannel.value = channel.streamId
                            onChannelFocused(channel)
                        }
                    },
        )
    }
}

/**
 * Compared with categoryId to decide whether rows look up events.
 */
private const val LIVE_CATEGORY_EVENTS = "XTV_EVENTS"
