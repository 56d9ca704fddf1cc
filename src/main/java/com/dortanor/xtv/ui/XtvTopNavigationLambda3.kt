/*
 * Holds the top navigation's state and callbacks and, when run as a lazy list's content block,
 * hands them to topNavigationTabItems with the receiving scope as its last argument. Every value
 * is fixed at construction, so changed inputs need a new instance.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.dortanor.xtv.ui.components.TopNavFocusController

internal class XtvTopNavigationLambda3(
    private val selectedIndex: Int,
    private val tabFocusRequesters: List<FocusRequester>,
    private val topNavController: TopNavFocusController,
    private val onFocusChange: (Boolean) -> Unit,
    private val lastLateralKeyAt: LongArray,
    private val focusManager: FocusManager,
    private val onReturnHome: () -> Unit,
    private val onClick: (NavigationItem) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        topNavigationTabItems(
            selectedIndex,
            tabFocusRequesters,
            topNavController,
            onFocusChange,
            lastLateralKeyAt,
            focusManager,
            onReturnHome,
            onClick,
            scope
        )
    }
}
