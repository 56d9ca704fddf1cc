/*
 * Pairs a menu label with the callback to run for it.
 */
package com.dortanor.xtv.ui.components

data class XtvMenuAction(val label: String, val run: () -> Unit)
