/*
 * Renders TvAppendErrorItem as a lazy-list item and passes it onRetryAppend as the retry action,
 * keeping no state of its own.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortanor.xtv.ui.components.TvAppendErrorItem

private class AppendErrorItem(
    private val onRetryAppend: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Item() {
        TvAppendErrorItem(onRetry = onRetryAppend)
    }
}
