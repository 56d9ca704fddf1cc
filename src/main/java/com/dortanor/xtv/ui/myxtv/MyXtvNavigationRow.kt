/*
 * Draws a primary catalog button and a plain search button in a row. readKind is read inside the
 * click lambda, so the route follows the kind at click time. Each button only passes a route to
 * onNavigate.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.dortanor.xtv.R
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton

@Composable
private fun RowScope.MyXtvNavigationRow(
    onNavigate: (String) -> Unit,
    readKind: MutableState<String>
) {
    // Opens the catalog of the current kind; anything other than series goes to movies.
    XtvButton(
        onClick = { onNavigate(if (readKind.value == "series") "series" else "movies") },
        style = XtvActionStyle.Primary
    ) {
        Text(stringResource(R.string.action_explore_catalog))
    }
    // Search uses no state, so it always sends the same route.
    XtvButton(
        onClick = { onNavigate("search") }
    ) {
        Text(stringResource(R.string.action_search))
    }
}
