/*
 * Adapts a flow of stored home-media rows into a flow of titles; collecting it collects the source
 * once and maps every emission through HistoryMapCollector.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.HomeMediaEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HistoryMapFlow(
    private val source: Flow<List<HomeMediaEntity>>,
    private val model: MyXtvViewModel
) : Flow<List<Title>> {
    override suspend fun collect(collector: FlowCollector<List<Title>>) =
        source.collect(HistoryMapCollector(collector, model))
}
