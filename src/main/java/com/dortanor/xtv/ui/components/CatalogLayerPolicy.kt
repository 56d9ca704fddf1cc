/*
 * Collapses two independent flags into one layer. Both true gives DETAIL, and both false gives
 * CATALOG.
 */
package com.dortanor.xtv.ui.components

/**
 * Resolves which catalogue layer is active.
 *
 * A visible detail takes precedence over a loading detail; otherwise the catalogue is active.
 */
fun catalogLayer(
    detailVisible: Boolean,
    loadingDetail: Boolean,
): CatalogLayer =
    when {
        detailVisible -> CatalogLayer.DETAIL
        loadingDetail -> CatalogLayer.LOADING
        else -> CatalogLayer.CATALOG
    }
