/*
 * Turns each emitted list of stored home-media rows into up to eight titles for a downstream
 * collector.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.HomeMediaEntity
import com.dortanor.xtv.data.normalizedVod
import com.dortanor.xtv.ui.home.homeKey
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryMapCollector(
    private val collector: FlowCollector<List<Title>>,
    private val model: MyXtvViewModel
) : FlowCollector<List<HomeMediaEntity>> {
    override suspend fun emit(value: List<HomeMediaEntity>) = collector.emit(
        value
            .filter { it.mediaKey.startsWith("live::") && it.lastUsed > 0L }
            .mapNotNull { entry ->
                runCatching {
                    model.json.decodeFromString(Title.serializer(), entry.titleJson).normalizedVod()
                }.getOrNull()
            }
            .distinctBy { it.homeKey() }
            .take(8)
    )
}
