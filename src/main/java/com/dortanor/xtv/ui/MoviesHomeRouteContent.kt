/*
 * Shows the movies screen with a view model taken from the home route's back stack entry rather
 * than this destination's own entry.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dortanor.xtv.ui.movies.MoviesScreen
import com.dortanor.xtv.ui.movies.MoviesViewModel

/**
 * Content of the movies destination. The view model is scoped to the [HomeRoute]
 * back stack entry so it is shared with the home graph.
 */
@Composable
internal fun MoviesHomeRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    // Keyed on entry, so the lookup reruns only for a new entry; a home route entry must already
    // be on the back stack.
    val viewModelStoreOwner = remember(entry) { navController.getBackStackEntry<HomeRoute>() }
    val viewModel = hiltViewModel<MoviesViewModel>(viewModelStoreOwner = viewModelStoreOwner)
    MoviesScreen(viewModel)
}
