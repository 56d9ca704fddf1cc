/*
 * Adapts a downstream collector of catalog lists so it receives the catalog field of each
 * HomeUiState it is given.
 */
package com.dortanor.xtv.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogCollector(
    private val collector: FlowCollector<List<HomeItem>>,
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        collector.emit(value.catalog)
    }
}
