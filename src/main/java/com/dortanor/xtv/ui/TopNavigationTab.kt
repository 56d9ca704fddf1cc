/*
 * Draws one tab of a TV top navigation bar as a label chip above a thin indicator bar. Focus lives
 * in local state that the Column's onFocusChanged updates, and each color, font weight and width
 * is recomputed from that flag plus the selected and noHighlight arguments on every recomposition.
 * Activation comes either from a D-pad center or Enter key press, caught before other handlers see
 * it, or from the accessibility click action, and both call onClick.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.theme.xtvIsDark
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTypography

@Composable
fun TopNavigationTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    noHighlight: Boolean = false,
) {
    // Starts false and changes only through onFocusChanged, so the first frame always draws the
    // tab unfocused.
    var isFocused by remember { mutableStateOf(false) }
    val isDark = xtvIsDark
    val textColor = if (isDark) Color.White else xtvTextPrimary
    val accent = if (isDark) Color.White else xtvPrimary
    val backgroundColor = when {
        // noHighlight removes only the chip background and border, while the label color and
        // weight still follow focus.
        isFocused && !noHighlight -> if (isDark) Color(0xD91C2531) else xtvSurfaceVariant
        else -> Color.Transparent
    }
    val borderColor = when {
        isFocused && !noHighlight -> accent.copy(alpha = if (isDark) 0.76f else 0.65f)
        else -> Color.Transparent
    }
    // Branch order matters because focus or selection gives full text color, and only a tab that
    // is neither dims to 0.6 alpha in dark theme or 0.72 in light.
    val labelColor = when {
        isFocused -> textColor
        selected -> textColor
        isDark -> textColor.copy(alpha = 0.6f)
        else -> textColor.copy(alpha = 0.72f)
    }
    // Only a selected tab shows the indicator, since an unselected bar is transparent, yet its 18
    // dp width still takes layout space.
    val indicatorWidth = when {
        selected -> 27.dp
        else -> 18.dp
    }
    val indicatorColor = when {
        // A selected tab that is also focused softens its bar from 0.96 to 0.7 alpha, so the
        // focused chip stays the strongest accent.
        selected -> accent.copy(alpha = if (isFocused) 0.7f else 0.96f)
        else -> Color.Transparent
    }

    val chromeShape = RoundedCornerShape(11.dp)

    Column(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.nativeKeyEvent.keyCode in listOf(
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                        android.view.KeyEvent.KEYCODE_ENTER,
                        android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
                    )
                ) {
                    // Only the first KeyDown calls onClick, and held-key repeats and the KeyUp are
                    // ignored, but all of these events are still consumed by returning true.
                    if (keyEvent.type == KeyEventType.KeyDown && keyEvent.nativeKeyEvent.repeatCount == 0) {
                        onClick()
                    }
                    true
                } else false
            }
            .semantics {
                // Gives accessibility services the tab role, the selection state and a click
                // action that runs the same onClick as the keys.
                role = Role.Tab
                this.selected = selected
                onClick {
                    onClick()
                    true
                }
            }
            .focusable()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .background(backgroundColor, chromeShape)
                .border(1.dp, borderColor, chromeShape)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                color = labelColor,
                fontWeight = if (isFocused) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                style = xtvTypography.labelLarge,
            )
        }
        // Keeps a fixed 5 dp gap between the chip and the indicator.
        Spacer(Modifier.height(5.dp))
        // The 999 dp corner radius is far larger than the 3 dp height, which rounds the bar into a
        // pill.
        Box(
            modifier = Modifier
                .width(indicatorWidth)
                .height(3.dp)
                .background(indicatorColor, RoundedCornerShape(999.dp)),
        )
    }
}
