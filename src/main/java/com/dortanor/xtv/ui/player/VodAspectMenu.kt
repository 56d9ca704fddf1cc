/*
 * Format menu of the on-demand player: one option per VodAspectMode, the current one checked.
 * Choosing an option closes the sheet and then reports the mode; the first option takes
 * firstFocus when the sheet opens.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvActionSize
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.LocalXtvPalette
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.XtvDarkPalette
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.cinemaSurface

/**
 * aspectMode only decides which row is checked and selected. Applying or storing the new mode is
 * left to onSelected.
 */
@Composable
fun VodAspectMenu(
    aspectMode: VodAspectMode,
    firstFocus: FocusRequester,
    onSelected: (VodAspectMode) -> Unit,
    onDismiss: () -> Unit,
) {
    // Everything inside this provider uses the dark palette regardless of the surrounding theme,
    // so the sheet reads the same over any video.
    CompositionLocalProvider(LocalXtvPalette provides XtvDarkPalette) {
        // The sheet is anchored at the top end with a faint 0.08 scrim, so the video stays visible
        // behind it. Its content receives a dismiss function that takes the action to run once the
        // sheet has closed.
        TvPlayerSheet(title = "Formato de video", onDismiss = onDismiss, initialFocus = firstFocus, alignment = Alignment.TopEnd, scrimAlpha = .08f) { dismiss ->
            Column(
                Modifier.align(Alignment.TopEnd).padding(top = 18.dp, end = 20.dp).width(320.dp)
                    .cinemaSurface(XtvControlTokens.panelRadius, true).focusGroup()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The heading repeats the sheet title inside the panel, with 10dp below it on top
                // of the 5dp row spacing.
                Text("Formato de video", Modifier.padding(bottom = 10.dp), color = XtvTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Options follow the enum's declaration order, and index 0 always gets firstFocus.
                // With the current entries, FIT takes the initial focus even when FIT_ZOOM is the
                // active mode.
                VodAspectMode.entries.forEachIndexed { index, mode ->
                    XtvButton(
                        onClick = { dismiss { onSelected(mode) } },
                        modifier = (if (index == 0) Modifier.focusRequester(firstFocus) else Modifier).fillMaxWidth(),
                        style = XtvActionStyle.Quiet,
                        selected = mode == aspectMode,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp),
                        size = XtvActionSize.Compact,
                    ) {
                        // Weight 1f lets the label take the free width, which pushes the check
                        // mark to the row's end.
                        Text(mode.label, Modifier.weight(1f), fontSize = 13.sp)
                        // The check uses the same condition as selected, so only the active mode
                        // carries both the highlight and the mark.
                        if (mode == aspectMode) Text("✓", Modifier.padding(start = 8.dp), color = XtvPrimary, fontSize = 16.sp)
                    }
                }
            }
        }
    }
}
