/*
 * Pairs a title and an icon string with a route typed as Any.
 */
package com.dortanor.xtv.ui

data class NavigationItem(
    val title: String,
    val icon: String,
    val route: Any
)
