/*
 * Series destination body that shows the series screen with a view model scoped to the home back
 * stack entry. That view model lives as long as the home entry does, not just this route.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import com.dortanor.xtv.ui.series.SeriesScreen
import com.dortanor.xtv.ui.series.SeriesViewModel

internal class SeriesScreenContent(
    private val navController: androidx.navigation.NavHostController,
) : @androidx.compose.runtime.Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // The view model is held by the home back stack entry rather than this one.
        val routeRootEntry = remember(entry) {
            // getBackStackEntry throws if no HomeRoute entry is on the stack. Keying remember on
            // entry repeats this lookup only when the entry changes.
            navController.getBackStackEntry<HomeRoute>()
        }
        SeriesScreen(hiltViewModel<SeriesViewModel>(routeRootEntry))
    }
}
