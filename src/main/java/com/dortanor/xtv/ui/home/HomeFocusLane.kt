/*
 * hasAll defaults to false for the ids selection, discover and recent, and to true otherwise.
 */
package com.dortanor.xtv.ui.home

data class HomeFocusLane(
    val id: String,
    val itemKeys: List<String>,
    val hasAll: Boolean =
        id !in setOf("selection", "discover", "recent"),
)
