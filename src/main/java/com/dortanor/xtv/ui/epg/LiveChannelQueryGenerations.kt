/*
 * Turns a typed live-channel search and an outside selection into paged channel lists, each tagged
 * with the search that produced it. Raw text goes through setQuery, is debounced and normalized,
 * then combined with the selection. Each new pair cancels the previous load, emits an empty page,
 * then streams fresh pages to every collector through one shared flow. channelsFor hands out a
 * view of that shared flow that only passes pages for one search.
 */
package com.dortanor.xtv.ui.epg

import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.repository.normalizeLiveChannelSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

internal class LiveChannelQueryGenerations<Selection>(
    scope: CoroutineScope,
    selection: Flow<Selection>,
    private val rawQuery: MutableStateFlow<String> = MutableStateFlow(""),
    private val load: (Selection, String) -> Flow<PagingData<ChannelEntity>>,
) {
    val query: StateFlow<String> = rawQuery.asStateFlow()
    /**
     * Holds the last search and flow that channelsFor returned, so asking again for the same
     * normalized search gives back the same flow instance.
     */
    private var requestedFlow: Pair<String, Flow<PagingData<ChannelEntity>>>? = null

    // Blank queries apply at once; typed text waits for a short pause.
    private val applied = rawQuery
        .debounce { query -> if (query.isBlank()) 0L else 250L }
        .map { query -> normalizeLiveChannelSearch(query) }
        .distinctUntilChanged()

    /**
     * flatMapLatest cancels the old load whenever the selection or applied search changes. Sharing
     * starts on the first collector and keeps running in scope, and replay = 1 gives late
     * collectors the latest generation.
     */
    private val generations: SharedFlow<LiveChannelGeneration> = selection
        .combine(applied) { selected, search -> selected to search }
        .distinctUntilChanged()
        .flatMapLatest { (selected, search) ->
            flow {
                // An empty page first, so stale results of the previous search are cleared.
                emit(LiveChannelGeneration(search, PagingData.empty()))
                // This scope ends when flatMapLatest moves on, so the page cache made by cachedIn
                // is dropped along with its generation.
                coroutineScope {
                    emitAll(
                        load(selected, search)
                            .cachedIn(this)
                            .map { data -> LiveChannelGeneration(search, data) }
                    )
                }
            }
        }.shareIn(scope, SharingStarted.Lazily, replay = 1)
    val pagedChannels: Flow<PagingData<ChannelEntity>> = generations.map { it.channels }

    fun setQuery(value: String) {
        // Capped at 80 characters, the same limit channelsFor applies, so both sides normalize the
        // same text.
        rawQuery.value = value.take(80)
    }

    fun channelsFor(value: String): Flow<PagingData<ChannelEntity>> {
        val search = normalizeLiveChannelSearch(value.take(80))
        requestedFlow?.takeIf { it.first == search }?.second?.let { return it }
        // Only pass generations that belong to this search while it is still the current query.
        val flow = generations
            .filter { generation ->
                generation.search == search &&
                    search == normalizeLiveChannelSearch(rawQuery.value)
            }
            .map { generation -> generation.channels }
        // Only one search is remembered: a call with a different search replaces this entry.
        requestedFlow = search to flow
        return flow
    }
}
