/*
 * Draws the home screen purely from HomeState and reports user actions as HomeIntent values
 * through onIntent. It never changes state itself, so the caller must supply a new HomeState
 * before any change shows.
 */
package com.dortanor.xtv.ui.scaffold.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.dortanor.xtv.ui.components.XtvPrimaryButton

@Composable
fun HomeScreen(state: HomeState, onIntent: (HomeIntent) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = state.heading, style = MaterialTheme.typography.headlineMedium)
        // Disabled while refreshing, so repeated presses cannot send extra RefreshRequested
        // intents.
        XtvPrimaryButton(
            label = if (state.isRefreshing) "Actualizando…" else "Actualizar",
            onClick = { onIntent(HomeIntent.RefreshRequested) },
            enabled = !state.isRefreshing,
        )
        if (state.entries.isEmpty()) {
            Text(text = "Sin contenido en esta vista de prueba", style = MaterialTheme.typography.bodyMedium)
        } else {
            state.entries.forEach { entry ->
                XtvPrimaryButton(
                    label = if (entry.id == state.selectedId) "✓  ${entry.title}" else entry.title,
                    onClick = { onIntent(HomeIntent.SelectEntry(entry.id)) },
                )
            }
        }
    }
}
