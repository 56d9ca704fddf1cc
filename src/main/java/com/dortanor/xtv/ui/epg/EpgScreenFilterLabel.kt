/*
 * Shows the current event filter description on a single line, followed by a down-arrow marker.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
private fun RowScope.EpgScreenFilterLabel(eventFilterDescription: String) {
    Text(
        eventFilterDescription + "  ▾",
        fontSize = 12.sp,
        maxLines = 1,
    )
}
