/*
 * Renders a horizontal row showing the home state's error messages, joined, next to a retry
 * button. The button's modifier comes from tracked with the same values the discover row's focus
 * handler uses. Pressing the button sends a Refresh intent to the view model.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Captures the view model, the UI state and all focus-tracking inputs. Only viewModel is compared
 * before the retry lambda is rebuilt; the other inputs go straight into the tracked modifier on
 * every run.
 */
internal class CinematicHomeScreenRetryItem(
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val heroRequester: FocusRequester,
    private val focusRegistry: HomeFocusRegistry,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val actualFocus: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 22 dp horizontal padding insets both the text and the button; children are arranged
        // from the start and centred vertically.
        Row(Modifier.padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            // Every message in the errors map is joined with single spaces in the map's iteration
            // order. For example, "Timeout" and "No network" give "Timeout No network". An empty
            // map gives an empty string, leaving the text blank while the button still shows.
            val errorText = uiState.value.errors.values.joinToString(" ")
            // weight(1f) gives the text all the width the button leaves, which pushes the button
            // to the row's end. The text uses the secondary colour at 11 sp.
            Text(errorText, Modifier.weight(1f), color = xtvTextSecondary, fontSize = 11.sp)
            // Uses the key "module-retry". This modifier is rebuilt on every run of the item,
            // unlike the remembered retry lambda below.
            val modifier = tracked(
                heroRequester,
                focusRegistry,
                viewModel,
                uiState,
                largeItems,
                selectionItems,
                seriesItems,
                discoverItems,
                visibleSlide,
                ambient,
                lanes,
                actualFocus,
                "module-retry"
            )
            // The lambda reads only viewModel, so only it is a key; a new view model instance
            // rebuilds the lambda so that Refresh reaches the current one.
            val onRetry = remember(viewModel) { { viewModel.onIntent(HomeUiIntent.Refresh) } }
            XtvButton(onRetry, modifier) { Text("Reintentar") }
        }
    }
}
