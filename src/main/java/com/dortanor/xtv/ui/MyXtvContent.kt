/*
 * Destination body that shows MyXtvScreen and forwards each route it asks to open to
 * navigateDestination with the shared controller.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.myxtv.MyXtvScreen

internal class MyXtvContent(
    private val navController: androidx.navigation.NavHostController,
) : @androidx.compose.runtime.Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: androidx.compose.animation.AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
    ) {
        // No route arguments are read, so the entry and animation scope are ignored.
        MyXtvScreen(
            onNavigate = { route -> navController.navigateDestination(route) }
        )
    }
}
