/*
 * Captures every argument of epgScreenLambda13 so that the call can be repeated later with only a
 * composer and a changed-flags value. Callers use it through its Function2 interface: invoke
 * receives both values as Any?, casts them, and appends them after the stored fields. Nothing is
 * computed or changed here; the stored values are passed on exactly as given at construction.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.paging.LoadState
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEventDto

/**
 * Every field is read-only and fixed at construction, so each invoke replays the same arguments,
 * and a new value needs a new instance. invoke passes the fields in exactly this declaration
 * order, so adding or moving a parameter means changing both lists together.
 */
internal class EpgScreenLambda13(
    private val index: Int,
    private val onSelect: Function1<Any?, Any?>,
    private val onFocus: Function1<Any?, Any?>,
    private val title: String?,
    private val subtitle: String?,
    private val isSelected: Boolean,
    private val onLongPress: Function0<Unit>,
    private val position: Int,
    private val items: List<*>?,
    private val query: String?,
    private val onQueryChange: Function1<Any?, Any?>,
    private val categoryId: String?,
    private val streamName: String?,
    private val channel: ChannelEntity?,
    private val event: LiveEventDto?,
    private val timeMillis: Long,
    private val progress: Map<*, *>?,
    private val isLive: Boolean,
    private val tag: String?,
    private val onRetry: Function0<Unit>,
    private val groups: List<*>?,
    private val label: String?,
    private val hasFilters: Boolean,
    private val onFilterSelect: Function1<Any?, Any?>,
    private val onSearchChange: Function1<Any?, Any?>,
    private val onRefresh: Function0<Unit>,
    private val isLoading: Boolean,
    private val error: Throwable?,
    private val onError: Function0<Unit>,
    private val loadState: LoadState?,
    private val onAppend: Function0<Unit>,
    private val onPrepend: Function1<Any?, Any?>,
    private val onScroll: Function1<Any?, Any?>,
    private val visibleKeys: Set<*>?,
    private val categoriesScroll: LazyListState,
    private val channelsScroll: LazyListState,
    private val focusedId: String?,
    private val onFocusRequest: Function0<Unit>,
    private val searchText: String?,
    private val onSearch: Function1<Any?, Any?>,
    private val isSearchOpen: Boolean,
    private val onClose: Function0<Unit>,
    private val rowIndex: Int,
    private val columnIndex: Int,
    private val count: Int,
    private val flags: Int,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Any?, Any?, Unit> {
    // composer must be a Composer and changedFlags an Int; the as casts throw if either is
    // anything else, null included, before epgScreenLambda13 runs.
    override fun invoke(composer: Any?, changedFlags: Any?) {
        // changed, changed1 and changed2 are the values stored at construction, while changedFlags
        // is the value supplied by this call; both reach epgScreenLambda13, the stored ones ahead
        // of composer.
        epgScreenLambda13(
                this.index,
                this.onSelect,
                this.onFocus,
                this.title,
                this.subtitle,
                this.isSelected,
                this.onLongPress,
                this.position,
                this.items,
                this.query,
                this.onQueryChange,
                this.categoryId,
                this.streamName,
                this.channel,
                this.event,
                this.timeMillis,
                this.progress,
                this.isLive,
                this.tag,
                this.onRetry,
                this.groups,
                this.label,
                this.hasFilters,
                this.onFilterSelect,
                this.onSearchChange,
                this.onRefresh,
                this.isLoading,
                this.error,
                this.onError,
                this.loadState,
                this.onAppend,
                this.onPrepend,
                this.onScroll,
                this.visibleKeys,
                this.categoriesScroll,
                this.channelsScroll,
                this.focusedId,
                this.onFocusRequest,
                this.searchText,
                this.onSearch,
                this.isSearchOpen,
                this.onClose,
                this.rowIndex,
                this.columnIndex,
                this.count,
                this.flags,
                this.changed,
                this.changed1,
                this.changed2,
                composer as Composer,
                changedFlags as Int,
            )
    }
}
