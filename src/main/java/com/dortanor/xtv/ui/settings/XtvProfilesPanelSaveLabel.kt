/*
 * Builds the profiles panel save-button content, whose label changes when saving needs the account
 * holder's authorization.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private fun xtvProfilesPanelSaveLabel(needsPin: Boolean): @Composable RowScope.() -> Unit = { Text(if (needsPin) "Guardar con autorización del Titular" else "Guardar cambios", fontSize = 13.sp) }
