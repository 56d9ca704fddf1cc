/*
 * Renders a settings row that starts a catalog status check; while catalogBusy is true, its value
 * text changes from the action label to a busy label.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.CatalogCheckItem(
    catalogCheck: ContentRefreshViewModel,
    catalogBusy: State<Boolean>,
    catalogCheckRequested: MutableState<Boolean>
) {
    PreferenceAction(
        title = "Comprobar catálogo",
        value = if (catalogBusy.value) "Consultando…" else "Comprobar",
        description = "Verifica las publicaciones de canales, películas y series sin forzar descargas."
    ) {
        // The request flag is set before checkStatus is called, so anything observing
        // catalogCheckRequested sees it raised as the check begins.
        catalogCheckRequested.value = true
        catalogCheck.checkStatus()
    }
}
