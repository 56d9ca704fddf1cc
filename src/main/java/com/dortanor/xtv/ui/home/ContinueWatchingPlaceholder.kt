/*
 * Draws the placeholder row for the "continue watching" section. A text column fills the width on
 * the left and one action button sits beside it. Clicking the button calls onNavigate with the
 * fixed route "movies". The button's modifier comes from cinematicHomeScreenTracked under the key
 * "continue-start", built from the same screen state the class receives. That puts the button in
 * the home screen's focus tracking, just like modifiers made through HomeTrackedModifier. Apart
 * from the navigation callback, the constructor holds no content data, only the inputs that the
 * tracking call needs.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography

// Empty "continue watching" row with a button that opens the movies section.
internal class ContinueWatchingPlaceholder(
    private val onNavigate: (String) -> Unit,
    private val heroRequester: FocusRequester,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val ui: State<HomeUiState>,
    private val largeItems: List<HomeItem>,
    private val selectionItems: List<HomeItem>,
    private val seriesItems: List<HomeItem>,
    private val discoverItems: List<HomeItem>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController,
    private val lanes: List<HomeFocusLane>,
    private val actualFocus: MutableState<String?>
) {
    /**
     * Content is an extension on LazyItemScope, as in the hero item, so it is meant to be emitted
     * from a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The row has 32dp padding on each side and 12dp above and below, with 20dp between the
        // text column and the button. CenterVertically lines the button up with the middle of the
        // two-line text block.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, top = 12.dp, end = 32.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // weight(1f) gives the column all the width the button does not use. The button keeps
            // its natural size and ends up at the right edge of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Here fontSize and fontWeight are set directly, and they take precedence over the
                // same values in XtvTypography.titleLarge. The result is an 18sp semi-bold title.
                Text(
                    text = "Seguir viendo",
                    style = XtvTypography.titleLarge,
                    color = XtvTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // No style is passed, so only the colour and the 12sp size are set here.
                // Everything else comes from the surrounding default text style.
                Text(
                    text = "Tu progreso aparecerá aquí.",
                    color = XtvTextSecondary,
                    fontSize = 12.sp
                )
            }
            // "continue-start" is the key this button is tracked under. Any other code that refers
            // to the button by that string must use the same value.
            XtvButton(
                onClick = { onNavigate("movies") },
                modifier = tracked(
                    heroRequester, focusRegistry, viewModel, ui, largeItems, selectionItems, seriesItems, discoverItems,
                    visibleSlide, ambient, lanes, actualFocus, "continue-start"
                ),
                style = XtvActionStyle.Quiet
            ) {
                // The label is a plain Text with no style of its own, so it takes whatever the
                // surrounding defaults provide.
                Text(text = "Ver más")
            }
        }
    }
}
