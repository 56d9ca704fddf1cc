/*
 * Bundles a paging flow with its collecting scope so one dispose call releases both.
 */
package com.dortanor.xtv.ui.paging

import androidx.paging.PagingData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow

/**
 * A paging flow paired with the CoroutineScope it is collected in.
 */
class CachedPagingFlow<T : Any>(
    val flow: Flow<PagingData<T>>,
    private val scope: CoroutineScope,
) {
    /** Cancels the scope. Safe to call more than once. */
    fun dispose() {
        // Cancelling ends any coroutines still running in this scope.
        scope.cancel()
    }
}
