/*
 * Turns a composable into a focus group that saves its focused child when focus leaves and
 * restores that child when focus comes back. Both public modifiers share one private builder,
 * which can also keep left and right moves inside the group.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

/**
 * Remembers the last focused child of this focus group and restores it when focus returns,
 * falling back to [fallback] when nothing can be restored.
 */
fun Modifier.safeFocusRestorer(fallback: (() -> FocusRequester)? = null): Modifier =
    keyedFocusRestorer(blockHorizontalExit = false, fallback = fallback)

/** Like [safeFocusRestorer], but focus may not leave the group to the left or right. */
fun Modifier.safeTopNavFocusRestorer(fallback: (() -> FocusRequester)? = null): Modifier =
    keyedFocusRestorer(blockHorizontalExit = true, fallback = fallback)

@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.keyedFocusRestorer(
    blockHorizontalExit: Boolean,
    fallback: (() -> FocusRequester)?,
): Modifier =
    composed {
        // composed gives each modified element its own requester, so saved children are not shared
        // between groups.
        val requester = remember { FocusRequester() }
        // Reaches the focus target a lazy list or grid keeps inside the group, so the item focused
        // there is saved too; restoring only the list itself would focus a node that is not an item.
        val inner = remember { FocusRequester() }
        focusRequester(requester)
            .focusProperties {
                exit = { direction ->
                    if (
                        blockHorizontalExit &&
                        (direction == FocusDirection.Left || direction == FocusDirection.Right)
                    ) {
                        // Cancel keeps focus where it is, so horizontal keys never leave a top
                        // navigation group.
                        FocusRequester.Cancel
                    } else {
                        requester.saveFocusedChild()
                        inner.saveFocusedChild()
                        FocusRequester.Default
                    }
                }
                enter = {
                    if (requester.restoreFocusedChild()) {
                        inner.restoreFocusedChild()
                        // Restoring has already moved focus to the saved child, so the default
                        // entry is cancelled; the fallback lambda is only called when nothing was
                        // restored.
                        FocusRequester.Cancel
                    } else {
                        fallback?.invoke() ?: FocusRequester.Default
                    }
                }
            }.focusGroup()
            .focusRequester(inner)
    }
