/*
 * Draws a fallback block for the series section: a heading, a one-line prompt and a button that
 * navigates to the "series" route. The button joins focus tracking through the same modifier
 * factory the rails use, applied with the fixed key "series|empty".
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography
import com.dortanor.xtv.ui.theme.XtvAmbientController

@Composable
internal fun CinematicHomeScreenSeriesFooter(onNavigate: (String) -> Unit, heroRequester: FocusRequester, focusRegistry: HomeFocusRegistry, viewModel: HomeViewModel, uiState: State<HomeUiState>, largeItems: List<HomeItem>, selectionItems: List<HomeItem>, seriesItems: List<HomeItem>, discoverItems: List<HomeItem>, visibleSlide: HeroSlide?, ambient: XtvAmbientController, lanes: List<HomeFocusLane>, actualFocus: MutableState<String?>) {
    // 32.dp side padding and 10.dp spacing between the heading, prompt and button.
    Column(
        modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Series destacadas", color = xtvTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, style = xtvTypography.titleLarge)
        Text("Encuentra tu próxima serie en el catálogo.", color = xtvTextSecondary, fontSize = 13.sp)
        // remember(onNavigate) keeps one click lambda until onNavigate changes. The modifier
        // factory is not remembered, so each recomposition builds a fresh one and calls it at once
        // with "series|empty".
        XtvButton(onClick = remember(onNavigate) { { onNavigate("series") } }, modifier = CinematicHomeScreenTrackedModifier(heroRequester, focusRegistry, viewModel, uiState, largeItems, selectionItems, seriesItems, discoverItems, visibleSlide, ambient, lanes, actualFocus)("series|empty")) {
            Text("Ver series")
        }
    }
}
