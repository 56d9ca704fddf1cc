/*
 * Composes the return button's label from a flag fixed at construction: the LIVE text when
 * canReturnToLivePreview is true, otherwise the return-to-content text.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

@Suppress("FunctionName")
internal class TvPlayerOverlayReturnLabel(
    private val canReturnToLivePreview: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (canReturnToLivePreview) "Volver a LIVE" else "Volver al contenido")
    }
}
