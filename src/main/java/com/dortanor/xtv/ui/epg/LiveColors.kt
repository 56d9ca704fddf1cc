/*
 * Colours of the live screen: the accent used for headings and the on-air marks, the panel fill
 * and the thin border around panels. They follow the active XTV palette.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextSecondary

internal val LiveAccent: Color @Composable get() = xtvPrimary
internal val LivePanel: Color @Composable get() = xtvSurface
internal val LiveBorder: Color @Composable get() = xtvTextSecondary.copy(alpha = .25f)
