/*
 * Captures every argument of one XtvContextMenuContent call, along with its changed and defaults
 * bit masks, in a function object that takes a Composer and an Int. Invoking it calls
 * XtvContextMenuContent again with exactly those captured values.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.dortanor.xtv.data.Title

// Restarts the context menu composition with the captured arguments and flags.
private class XtvContextMenuContentLambda(
    val title: Title,
    val onDismiss: () -> Unit,
    val onPlay: () -> Unit,
    val showActions: Boolean,
    val onAction: () -> Unit,
    val actions: List<XtvMenuAction>,
    val onRemove: (() -> Unit)?,
    val subtitle: String,
    val isEnabled: Boolean,
    val isSelected: Boolean,
    val onSelect: (XtvMenuAction) -> Unit,
    val content: @Composable RowScope.(XtvMenuAction) -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The arguments are positional, so any change to XtvContextMenuContent's parameter order
        // must be mirrored here. The captured masks go back unchanged, while changedFlags comes
        // from whoever invokes this object.
        XtvContextMenuContent(title, onDismiss, onPlay, showActions, onAction, actions, onRemove, subtitle, isEnabled, isSelected, onSelect, content, changed, changed1, defaults, composer, changedFlags)
    }
}
