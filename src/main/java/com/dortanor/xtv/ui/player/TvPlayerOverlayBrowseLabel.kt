/*
 * Composes the browse button's label from the content domain: VOD_SERIES shows the episodes text,
 * and every other domain shows the movie-browse text. Reading state.value during composition
 * updates the label when the domain changes.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.tv.material3.Text
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlayerUiState

@Suppress("FunctionName")
internal class TvPlayerOverlayBrowseLabel(
    private val state: State<PlayerUiState>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (state.value.domain == ContentDomain.VOD_SERIES) "Episodios" else "Explorar películas")
    }
}
