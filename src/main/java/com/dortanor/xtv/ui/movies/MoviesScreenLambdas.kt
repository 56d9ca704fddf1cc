package com.dortanor.xtv.ui.movies

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dortanor.xtv.ui.components.TvAppendLoadingItem

// Grid footer item shown while the next page is loading.
internal val lambda1: @Composable (LazyGridItemScope.() -> Unit) = {
    TvAppendLoadingItem()
}
