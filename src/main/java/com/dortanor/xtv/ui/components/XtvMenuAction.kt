/*
 * Pairs a menu label with the callback to run for it, plus an optional subtitle and the role that
 * picks the icon and colour in the context menu.
 */
package com.dortanor.xtv.ui.components

data class XtvMenuAction(
    val label: String,
    val subtitle: String = "",
    val role: XtvActionRole = XtvActionRole.Default,
    val run: () -> Unit,
) {
    constructor(label: String, run: () -> Unit) : this(label, "", XtvActionRole.Default, run)
}
