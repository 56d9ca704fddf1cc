/*
 * Builds the focus-driven TV controls: a general action button, a filter pill built on it, and a
 * navigation row built on a Card. XtvButton works out its fill, ink, border, height and padding
 * from its style, size, muted, textOnly and disabled flags, plus the current focus and color
 * scheme. It then passes them to the TV Material Button, which chooses between its resting,
 * focused, pressed and disabled colors. XtvPill only configures XtvButton as a compact quiet
 * control whose muted flag follows selection. XtvNavigationRow tracks its own focus and uses it to
 * switch its rail and text colors inside the Card.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.LocalTextStyle
import androidx.tv.material3.Text

import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.CinemaVisuals
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.XtvFocusBorder
import com.dortanor.xtv.ui.theme.XtvIsDark
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography

/** True inside the content of a focused [XtvButton], so labels can brighten with focus. */
val LocalXtvControlFocused = compositionLocalOf { false }

/**
 * Two separate off states: enabled = false makes the button unfocusable and applies the Button's
 * disabled colors, while disabled = true keeps it focusable and clickable but dims its fill and
 * changes its pressed colors.
 */
@Composable
fun XtvButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: XtvActionStyle = XtvActionStyle.Secondary,
    selected: Boolean = false,
    textOnly: Boolean = false,
    contentPadding: PaddingValues? = null,
    minHeight: Dp? = null,
    size: XtvActionSize = XtvActionSize.Standard,
    interactionSource: MutableInteractionSource? = null,
    shape: Dp = XtvControlTokens.actionRadius,
    disabled: Boolean = false,
    alignStart: Boolean = false,
    content: @Composable RowScope.() -> Unit
) {
    // This source drives the focused state read below and is also handed to Button, so Button's
    // focus events update it; a caller-supplied source shares the same interactions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val reduced = HomeMotionEngine.reducedMotion()
    val emphasized = style == XtvActionStyle.Primary
    // textOnly ignores shape and forces nearly square corners.
    val cornerShape = RoundedCornerShape(if (textOnly) 2.dp else shape)
    // Used only when minHeight is null and applied as a minimum, so content can still grow taller;
    // Standard gives a 44 dp floor.
    val defaultHeight = when (size) {
        XtvActionSize.Compact -> 38.dp
        XtvActionSize.Standard -> 44.dp
        XtvActionSize.Featured -> 48.dp
    }
    // Caller padding replaces the size-based padding entirely rather than adding to it.
    val defaultPadding = contentPadding ?: when (size) {
        XtvActionSize.Compact -> PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        XtvActionSize.Standard -> PaddingValues(horizontal = 16.dp, vertical = 8.dp)
        XtvActionSize.Featured -> PaddingValues(horizontal = 20.dp, vertical = 9.dp)
    }
    val textSize = when (size) {
        XtvActionSize.Compact -> 13.sp
        XtvActionSize.Standard -> 14.sp
        XtvActionSize.Featured -> 15.sp
    }
    // The first matching branch wins, so textOnly beats every style; for example, Quiet with selected
    // = true gives CinemaVisuals.button at 0.72 alpha, and Quiet without selected gives a transparent
    // fill.
    val targetFill = when {
        textOnly -> Color.Transparent
        selected && style == XtvActionStyle.Quiet -> CinemaVisuals.button.copy(alpha = 0.72f)
        style == XtvActionStyle.Quiet -> Color.Transparent
        emphasized -> Color.White.copy(alpha = 0.14f)
        else -> CinemaVisuals.button
    }.let { base ->
        when {
            // Focused and enabled in the dark scheme: inverted fill.
            // Disabled and text-only states get no inversion.
            focused && enabled && !disabled && !textOnly && XtvIsDark -> XtvLocalFocusMaterial.invertFill
            // Focus in the light scheme, or on a focused button that is disabled or textOnly, uses
            // the plain focus fill; a focused button with disabled = true therefore skips the 0.84
            // alpha disabled tint.
            focused && enabled -> XtvLocalFocusMaterial.fill
            disabled && !textOnly -> CinemaVisuals.button.copy(alpha = 0.84f)
            else -> base
        }
    }
    // The same animated fill feeds both the resting and focused container colors, so focus changes
    // fade here over 120 ms; reduced motion sets a zero duration, which jumps straight to the
    // target.
    val fill by animateColorAsState(
        targetValue = targetFill,
        animationSpec = tween(if (reduced) 0 else 120),
        label = "LocalActionSurface"
    )
    // Ink follows the fill choice: the inverted ink appears under exactly the same conditions as
    // the inverted fill above.
    val focusedContent = when {
        focused && enabled && !disabled && !textOnly && XtvIsDark -> XtvLocalFocusMaterial.invertInk
        textOnly -> XtvTextPrimary
        // Light inactive (unselected quiet) keeps higher-contrast dark text.
        !XtvIsDark && !focused && style == XtvActionStyle.Quiet && !selected -> XtvTextPrimary
        else -> XtvLocalFocusMaterial.onFill
    }
    // Engaged ring differs by scheme so the border stays visible on either background.
    val engagedBorderColor = if (XtvIsDark) XtvLocalFocusMaterial.ring else XtvPrimary
    // The 0.25 alpha secondary tint gives a faint outline in the light scheme.
    val restingBorder = if (XtvIsDark) XtvLocalFocusMaterial.restingRing else XtvTextSecondary.copy(alpha = 0.25f)
    val buttonShape = ButtonDefaults.shape(shape = cornerShape)
    // With disabled = true, pressing shows a fixed dark container with white ink instead of the
    // secondary-text container with background-colored ink.
    val pressedContainer = if (disabled) {
        Color(0xE42B343E)
    } else {
        XtvTextSecondary
    }
    val pressedContent = if (disabled) Color.White else XtvBackground
    // The disabled colors apply only when enabled is false; the disabled flag is handled through
    // the fill above.
    val actionColors = ButtonDefaults.colors(
        containerColor = fill,
        contentColor = focusedContent,
        focusedContainerColor = fill,
        focusedContentColor = focusedContent,
        pressedContainerColor = pressedContainer,
        pressedContentColor = pressedContent,
        disabledContainerColor = XtvSurface,
        disabledContentColor = XtvTextSecondary.copy(alpha = 0.45f)
    )
    val actionBorder = ButtonDefaults.border(
        border = if (textOnly || !enabled || !(selected || style != XtvActionStyle.Quiet)) {
            Border.None
        } else {
            Border(BorderStroke(1.dp, restingBorder), shape = cornerShape)
        },
        focusedBorder = if (textOnly || !enabled) {
            Border.None
        } else {
            Border(
                BorderStroke(XtvLocalFocusMaterial.buttonRingWidth, engagedBorderColor),
                shape = cornerShape
            )
        }
    )
    // All scales are 1, so focus and press never enlarge the button and are shown only by color
    // and ring; canFocus = enabled keeps D-pad focus off buttons with enabled = false.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = minHeight ?: defaultHeight)
            .focusProperties { canFocus = enabled },
        enabled = enabled,
        scale = ButtonDefaults.scale(
            scale = 1f,
            focusedScale = 1f,
            pressedScale = 1f
        ),
        shape = buttonShape,
        colors = actionColors,
        border = actionBorder,
        contentPadding = defaultPadding,
        interactionSource = source
    ) {
        // Sets the default text style for the content, so a Text without its own style takes the
        // size-based font size in semi-bold.
        CompositionLocalProvider(
            LocalXtvControlFocused provides focused,
            LocalTextStyle provides XtvTypography.labelLarge.copy(
                fontWeight = FontWeight.SemiBold,
                fontSize = textSize
            )
        ) {
            // Full-width list buttons set alignStart, so their content starts at the left edge
            // instead of being centred.
            if (alignStart) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    content = content
                )
            } else {
                content()
            }
        }
    }
}

/**
 * A single-line compact filter tab whose selection is shown by the quiet selected styling and
 * reported as tab semantics.
 */
@Composable
fun XtvPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Passing selected gives a selected pill a translucent fill and a resting ring, while
    // an unselected pill stays transparent without a border.
    XtvButton(
        onClick = onClick,
        enabled = enabled,
        style = XtvActionStyle.Quiet,
        selected = selected,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        size = XtvActionSize.Compact,
        modifier = modifier.semantics {
            this.selected = selected
            // Pills act as filter tabs; expose the selected state and tab role.
            role = Role.Tab
        }
    ) {
        // Long labels are cut to one line with an ellipsis rather than widening the pill's height.
        Text(
            text = label,
            style = XtvTypography.labelLarge.copy(fontSize = 13.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A full-width selectable list row with a left rail marker; muted defaults to true and picks the
 * softer translucent backgrounds.
 */
@Composable
fun XtvNavigationRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    muted: Boolean = true
) {
    // Focus is kept locally because the colors chosen inside the Card content depend on it;
    // onFocusChanged on the Card modifier updates it.
    var focused by remember { mutableStateOf(false) }
    // Unselected rows have a transparent resting background, so only focus gives them a fill.
    val selectedBg = when {
        !selected -> Color.Transparent
        muted -> XtvSurface.copy(alpha = 0.24f)
        else -> Color(0x91212932)
    }
    // In the dark scheme the focused fill is always the inverted fill, whatever muted is.
    val focusedBg = when {
        XtvIsDark -> XtvLocalFocusMaterial.invertFill
        muted -> XtvSurfaceVariant.copy(alpha = 0.42f)
        else -> Color(0xCC242C37)
    }
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = XtvControlTokens.liveCategoryMinHeight)
            .onFocusChanged { focused = it.isFocused }
            .semantics(mergeDescendants = true) {
                this.selected = selected
                contentDescription = label
            },
        shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
        colors = CardDefaults.colors(
            containerColor = selectedBg,
            focusedContainerColor = focusedBg
        ),
        scale = CardDefaults.scale(
            focusedScale = 1f
        ),
        // The light scheme marks focus with a ring; the dark scheme relies on the inverted fill.
        border = CardDefaults.border(
            focusedBorder = if (XtvIsDark) {
                Border.None
            } else {
                Border(
                    BorderStroke(
                        1.4.dp,
                        XtvFocusBorder.copy(alpha = 0.86f)
                    ),
                    shape = RoundedCornerShape(10.dp)
                )
            }
        )
    ) {
        // Focused rows in the dark scheme switch to the inverted ink.
        val darkInverted = focused && XtvIsDark
        // The rail is painted only for selected rows, below; when focused in the dark scheme it
        // switches to the inverted ink so it stays visible on the inverted fill.
        val railColor = if (darkInverted) {
            XtvLocalFocusMaterial.invertInk
        } else {
            XtvPrimary.copy(alpha = 0.85f)
        }
        val rowContent = if (darkInverted) {
            XtvLocalFocusMaterial.invertInk
        } else {
            XtvTextPrimary.copy(alpha = 0.86f)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // The 3 by 16 dp rail keeps its width even when transparent, so labels stay aligned
            // whether or not a row is selected.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(16.dp)
                    .background(
                        if (selected) {
                            railColor
                        } else {
                            Color.Transparent
                        },
                        RoundedCornerShape(2.dp)
                    )
            )
            // weight(1f) gives the label the remaining width, and softWrap lets long labels wrap
            // onto more lines, growing the row past its minimum height; the text is semi-bold when
            // the row is selected or focused.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = rowContent,
                fontSize = 14.sp,
                fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 19.sp,
                softWrap = true
            )
        }
    }
}
