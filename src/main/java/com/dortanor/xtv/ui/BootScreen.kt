/*
 * First screen while MainActivity is still reading the stored session.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.Composable
import com.dortanor.xtv.ui.components.XtvBrandLoading

@Composable
fun BootScreen() {
    XtvBrandLoading(message = "Preparando XTV…")
}
