/*
 * Draws a horizontal row of tab buttons from the given labels and highlights the one equal to
 * selectedTab. The caller holds the selection and changes it through onTabSelected, so this row
 * keeps no state of its own.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Text

@Composable
internal fun DemoFavoriteTabRow(
    modifier: Modifier = Modifier,
    tabs: List<String>,
    selectedTab: String,
    onTabSelected: (String) -> Unit,
) {
    TvLazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Tabs are matched by string equality, so duplicate labels are all shown as selected. A
        // selectedTab that is not in tabs leaves every button unselected.
        items(tabs) { tab ->
            val selected = selectedTab == tab
            com.dortanor.xtv.ui.components.XtvButton(
                onClick = { onTabSelected(tab) },
                selected = selected,
            ) {
                // The selected tab gets bold text as well as the button's selected look.
                Text(
                    tab,
                    style =
                        TextStyle(
                            fontSize = 16.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            letterSpacing = 1.5.sp,
                        ),
                )
            }
        }
    }
}
