/*
 * Body for the sports route that draws nothing and instead redirects to the default live screen
 * once it enters composition.
 */
package com.dortanor.xtv.ui

internal class LiveRouteLauncher(
    private val navController: androidx.navigation.NavHostController,
) : @androidx.compose.runtime.Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: androidx.compose.animation.AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
    ) {
        // Redirect to the live screen, removing the sports entry from the back stack.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            navController.navigate(LiveRoute()) {
                // Popping inclusively means pressing back cannot land here and trigger the
                // redirect again.
                popUpTo<SportsRoute> { this.inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
