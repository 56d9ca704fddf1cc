/*
 * Composes one tab of the top navigation bar for a lazy list index: it builds a modifier chain of
 * focus requester, top-nav focus tracking, a focus listener and a preview key handler, then draws
 * TopNavigationTab with the item's title and selected state. The listener, key handler and click
 * callback are kept in the composition's remembered slots and rebuilt only when a value they
 * capture changes, so recomposition reuses the same instances.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.dortanor.xtv.ui.components.TopNavFocusController
import com.dortanor.xtv.ui.components.topNavFocusable

internal class TvNavigationTabItem(
    private val items: List<NavigationItem>,
    private val selectedIndex: Int,
    private val tabFocusRequesters: List<FocusRequester>,
    private val topNavController: TopNavFocusController,
    private val onFocusChange: (Boolean) -> Unit,
    private val lastLateralKeyAt: LongArray,
    private val focusManager: FocusManager,
    private val onReturnHome: () -> Unit,
    private val onClick: (NavigationItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the caller has not reported whether scope changed, composer.changed decides and
        // sets the changed or the unchanged bit; index is handled the same way below.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip when neither the scope nor the index changed
        if (!composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        // index comes from the lazy list, so it must lie within items and tabFocusRequesters or
        // these lookups throw.
        val item = items[index]
        composer.startReplaceGroup(-1577043892)
        val label = item.title
        val isSelected = index == selectedIndex
        var modifier = topNavFocusable(
            Modifier.focusRequester(tabFocusRequesters[index]),
            topNavController,
            item.title
        )

        composer.startReplaceGroup(-1436336644)
        val focusKeysChanged = composer.changed(onFocusChange)
        // Each group holds one remembered slot; the groups must run in the same order on every
        // composition, since slots are read back by position.
        var cachedFocusListener = composer.rememberedValue()
        if (focusKeysChanged || cachedFocusListener === Composer.Empty) {
            cachedFocusListener = TvNavigationFocusListener(onFocusChange)
            composer.updateRememberedValue(cachedFocusListener)
        }
        val handleFocusChange = cachedFocusListener as (FocusState) -> Unit
        composer.endReplaceGroup()
        modifier = modifier.onFocusChanged(handleFocusChange)

        composer.startReplaceGroup(-1436332393)
        val keyHandlerKeysChanged = composer.changedInstance(lastLateralKeyAt) or
            composer.changed(index) or
            composer.changed(scope) or
            composer.changedInstance(tabFocusRequesters) or
            composer.changedInstance(focusManager) or
            composer.changed(topNavController) or
            composer.changed(selectedIndex) or
            composer.changed(onReturnHome)
        var cachedKeyHandler = composer.rememberedValue()
        // Any captured value differing, or an empty slot on first composition, builds a new
        // handler; a new selectedIndex, for example, must replace the old handler, which would
        // still treat the stale selection as home.
        if (keyHandlerKeysChanged || cachedKeyHandler === Composer.Empty) {
            cachedKeyHandler = TvNavigationKeyHandler(
                lastLateralKeyAt,
                index,
                scope,
                focusManager,
                topNavController,
                selectedIndex,
                onReturnHome,
                tabFocusRequesters
            )
            composer.updateRememberedValue(cachedKeyHandler)
        }
        val handleLeftRight = cachedKeyHandler as (KeyEvent) -> Boolean
        composer.endReplaceGroup()
        // Preview handling sees arrow keys before the focused tab's own key handlers, so the
        // handler's true result stops them there.
        modifier = modifier.onPreviewKeyEvent(handleLeftRight)

        composer.startReplaceGroup(-1436343326)
        val clickKeysChanged = composer.changed(this.onClick) or composer.changedInstance(item)
        var cachedClick = composer.rememberedValue()
        if (clickKeysChanged || cachedClick === Composer.Empty) {
            // this.onClick is the constructor callback; the local onClick below is the remembered
            // wrapper passed to the tab.
            cachedClick = TvNavigationItemClick(this.onClick, item)
            composer.updateRememberedValue(cachedClick)
        }
        val onClick = cachedClick as () -> Unit
        composer.endReplaceGroup()

        TopNavigationTab(label, isSelected, onClick, modifier, true, composer, 24576, 0)
        composer.endReplaceGroup()
    }
}
