/*
 * Immutable home screen snapshot; the defaults describe an idle, empty screen with nothing
 * selected.
 */
package com.dortanor.xtv.ui.scaffold.home

data class HomeState(
    val heading: String = "Inicio",
    val entries: List<HomeEntry> = emptyList(),
    val selectedId: String? = null,
    val isRefreshing: Boolean = false,
)
