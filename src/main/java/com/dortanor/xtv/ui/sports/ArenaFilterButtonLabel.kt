package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

private class ArenaFilterButtonLabel(
    private val selectedFilter: String?,
) : @Composable (RowScope) -> Unit {
        @Composable
        override fun invoke(scope: RowScope) {
            Text(if (selectedFilter == null) "Actualizar" else "Mostrar todos")
        }
    }
