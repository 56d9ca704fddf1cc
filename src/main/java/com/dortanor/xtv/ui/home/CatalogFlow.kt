/*
 * Exposes a HomeUiState flow as a flow of catalog lists by wrapping each downstream collector in
 * CatalogCollector on every collect.
 */
package com.dortanor.xtv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogFlow(private val flow: Flow<HomeUiState>) : Flow<List<HomeItem>> {
    override suspend fun collect(collector: FlowCollector<List<HomeItem>>) {
        flow.collect(CatalogCollector(collector))
    }
}
