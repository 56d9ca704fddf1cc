/*
 * Draws the top navigation bar: a logo, a horizontally scrolling row of tabs built from NAV_ITEMS,
 * and, off the home route, a thin gradient divider underneath. The class only holds what the
 * caller passes in, and invoke renders it inside the caller's BoxScope. Focus is coordinated at
 * two levels. The LazyRow reports whether any tab holds focus, clears the shared
 * TopNavFocusController when focus leaves, and restores focus to the selected tab's requester.
 * Each TopNavButton receives the same controller, requester list, lastLateralKeyAt array and focus
 * manager, so every tab acts on one shared focus state.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dortanor.xtv.R
import com.dortanor.xtv.ui.components.safeTopNavFocusRestorer
import com.dortanor.xtv.ui.components.TopNavFocusController
import com.dortanor.xtv.ui.theme.XtvIsDark
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

/**
 * selectedIndex must be a valid index into tabFocusRequesters, because the focus restorer looks up
 * that requester directly. The restorer lambda would throw if selectedIndex were out of range.
 * tabFocusRequesters is expected to line up with NAV_ITEMS by index.
 */
internal class XtvTopNavigationContent(
    private val isHomeRoute: Boolean,
    private val onFocusChange: (Boolean) -> Unit,
    private val topNavController: TopNavFocusController,
    private val tabFocusRequesters: List<FocusRequester>,
    private val selectedIndex: Int,
    private val topNavListState: LazyListState,
    private val lastLateralKeyAt: LongArray,
    private val focusManager: FocusManager,
    private val onReturnHome: () -> Unit,
    private val onClick: (NavigationItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Runs inside the receiving BoxScope so the Column is laid out as a child of the caller's
        // Box.
        with(scope) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // ── Top row: logo + nav items ───────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (isHomeRoute) 64.dp else 63.dp)
                        .padding(horizontal = 28.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With XtvIsDark the logo keeps its own colors, and in a light theme it is
                    // tinted with XtvTextPrimary so it stays readable.
                    val logoFilter = if (XtvIsDark) null
                                     else ColorFilter.tint(XtvTextPrimary)
                    Image(
                        painter            = painterResource(R.drawable.xtv_logo),
                        contentDescription = "XTV",
                        modifier           = Modifier
                            .width(68.dp)
                            .height(48.dp),
                        colorFilter        = logoFilter,
                    )
                    // This fixed gap separates the 68dp logo from the tabs, and the LazyRow then
                    // takes the rest of the width through weight(1f).
                    Spacer(Modifier.width(24.dp))
                    LazyRow(
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged {
                                // hasFocus is true while any tab inside the row is focused, so the
                                // callback tracks the row as a whole. Each button also receives
                                // onFocusChange, so it can be called from both levels.
                                onFocusChange(it.hasFocus)
                                // When focus moves out of the whole row, the shared controller is
                                // cleared so that no stale per-tab state survives until the next
                                // time focus enters.
                                if (!it.hasFocus) topNavController.clear()
                            }
                            .safeTopNavFocusRestorer {
                                // The lambda is evaluated when focus needs restoring, so it always
                                // resolves to the tab selected at that moment.
                                tabFocusRequesters[selectedIndex]
                            },
                        state             = topNavListState,
                        contentPadding    = PaddingValues(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Item keys come from item.title, so titles must be unique across
                        // NAV_ITEMS, because LazyRow keys may not repeat.
                        itemsIndexed(
                            NAV_ITEMS,
                            key = { _, item -> item.title },
                        ) { index, item ->
                            val isSelected = selectedIndex == index

                            // The Home tab calls onReturnHome instead
                            // of onClick. Every other tab passes its NavigationItem to onClick.
                            TopNavButton(
                                item                   = item,
                                isSelected             = isSelected,
                                index                  = index,
                                totalItems             = NAV_ITEMS.size,
                                focusController        = topNavController,
                                tabFocusRequesters     = tabFocusRequesters,
                                lastLateralKeyAt       = lastLateralKeyAt,
                                focusManager           = focusManager,
                                onFocusChange          = onFocusChange,
                                onClick                = {
                                    if (item.route == HomeRoute) onReturnHome()
                                    else onClick(item)
                                },
                            )
                        }
                    }
                }

                // ── Thin gradient divider below the bar ────────────────────
                //    Not drawn on the home route.
                if (!isHomeRoute) {
                    // The divider is only drawn off the home route. Its 1dp, added to the 63dp
                    // row, matches the 64dp home row, so the bar is 64dp tall on every route. The
                    // gradient fades to transparent at both ends and keeps 0.22 alpha across the
                    // middle half.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        Color.Transparent,
                                        XtvTextSecondary.copy(alpha = 0.22f),
                                        XtvTextSecondary.copy(alpha = 0.22f),
                                        Color.Transparent,
                                    )
                                )
                            )
                    )
                }
            }
        }
    }
}

/**
 * The bar's content inside TopNavFocusHost: builds an [XtvTopNavigationContent] from the shell's
 * state and runs it in this BoxScope. The gradient flag doubles as the home-route flag.
 */
@Composable
internal fun BoxScope.XtvTopNavContent(
    showGradient: Boolean,
    onNavFocusChanged: (Boolean) -> Unit,
    focusController: TopNavFocusController,
    focusRequesters: List<FocusRequester>,
    activeIndex: Int,
    listState: LazyListState,
    focusTag: LongArray,
    focusManager: FocusManager,
    onHomeSelected: () -> Unit,
    onNavigate: (NavigationItem) -> Unit,
) {
    XtvTopNavigationContent(
        isHomeRoute = showGradient,
        onFocusChange = onNavFocusChanged,
        topNavController = focusController,
        tabFocusRequesters = focusRequesters,
        selectedIndex = activeIndex,
        topNavListState = listState,
        lastLateralKeyAt = focusTag,
        focusManager = focusManager,
        onReturnHome = onHomeSelected,
        onClick = onNavigate,
    )(this)
}
