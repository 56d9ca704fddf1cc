/*
 * Adds one primary button to the caller's row that always sends the "live" route to onNavigate. It
 * holds no state and leaves the navigation itself to the caller.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.dortanor.xtv.R
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton

@Composable
private fun RowScope.LiveButtonRow(
    onNavigate: (String) -> Unit
) {
    XtvButton(
        onClick = { onNavigate("live") },
        style = XtvActionStyle.Primary
    ) {
        Text(stringResource(R.string.action_browse_live_tv))
    }
}
