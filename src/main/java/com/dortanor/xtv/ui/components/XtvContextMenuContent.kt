/*
 * Builds a TV context menu as a side panel placed against an anchor rectangle, with a header
 * showing optional artwork and metadata, then one full-width button per action. Content is an
 * extension on BoxWithConstraintsScope, so it reads maxWidth and maxHeight to size and place the
 * panel. The reveal animatable drives the fade and slide, and the first FocusRequester is attached
 * only to the first action, so callers can move focus into the menu. Each click passes the shared
 * closing and exitAction states, along with the action's run, to dismissWith.
 * XtvContextMenuActionLabel draws each button's icon, label and subtitle, colored by the action's
 * role.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.theme.CinemaVisuals
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.cinemaSurface
import com.dortanor.xtv.ui.theme.xtvError
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSecondary
import com.dortanor.xtv.ui.theme.xtvSuccess
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

/**
 * The anchor is compared against pixel values, so it is taken to be in pixels. The first requester
 * is attached only when actions is non-empty, so focus can be requested through it only in that
 * case.
 */
@Composable
internal fun BoxWithConstraintsScope.XtvContextMenuContent(
    anchor: Rect,
    reveal: Animatable<Float, AnimationVector1D>,
    actions: List<XtvMenuAction>,
    media: Title?,
    title: String,
    first: FocusRequester,
    closing: MutableState<Boolean>,
    exitAction: MutableState<(() -> Unit)?>
) {
            val density = LocalDensity.current
            // The panel takes 36% of the available width, clamped to 310–390dp. For example, 960dp
            // gives 345.6dp, while 1280dp gives 460.8dp, which is clamped to 390dp.
            val menuWidth = (maxWidth * 0.36f).coerceIn(310.dp, 390.dp)
            val targetCenterX = anchor.center.x
            // The split point sits at 56% of the width rather than the middle, and is converted to
            // pixels to match the anchor. On a 1920px-wide box it is 1075.2px, so an anchor
            // centered at 1200px opens the menu on the left.
            val screenCenterX = with(density) { maxWidth.toPx() * 0.56f }
            // Without an anchor, or with one on the left part of the screen, the menu opens on the right side.
            val showRight = anchor.width <= 0f || targetCenterX < screenCenterX
            val horizontalMargin = 28.dp
            // On the right, the panel's right edge stays 28dp from the screen edge. With maxWidth
            // 960dp and menuWidth 345.6dp, menuX is 960 − 345.6 − 28 = 586.4dp.
            val menuX = if (showRight) {
                maxWidth - menuWidth - horizontalMargin
            } else {
                horizontalMargin
            }
            Column(
                modifier = Modifier
                    .offset(x = menuX, y = 24.dp)
                    .width(menuWidth)
                    .heightIn(max = maxHeight - 48.dp)
                    .graphicsLayer {
                        alpha = reveal.value
                        // The slide starts 24dp toward the screen edge the panel is on and reaches
                        // zero at full reveal. At reveal 0.5 it is shifted 12dp, to the right for
                        // a right-side menu and to the left otherwise.
                        translationX = (if (showRight) 1f else -1f) * 24.dp.toPx() * (1f - reveal.value)
                    }
                    .cinemaSurface(
                        shape = XtvControlTokens.panelRadius,
                        fill = CinemaVisuals.panel,
                        elevated = true
                    )
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState())
                    .focusGroup(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = "OPCIONES",
                    color = xtvPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp
                )
                Row(
                    modifier = Modifier.padding(top = 9.dp, bottom = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The artwork shape follows the kind: episodes get a 96×54 landscape frame,
                    // programs and live channels an 80×45 logo frame, and everything else a 62×93
                    // poster. Without media, only the text column is shown.
                    media?.let { item ->
                        XtvArtwork(
                            url = item.poster,
                            title = item.title,
                            format = when (item.kind) {
                                "episode" -> XtvArtworkFormat.Landscape
                                "program", "live" -> XtvArtworkFormat.Logo
                                else -> XtvArtworkFormat.Poster
                            },
                            modifier = Modifier
                                .width(
                                    when (item.kind) {
                                        "episode" -> 96.dp
                                        "program", "live" -> 80.dp
                                        else -> 62.dp
                                    }
                                )
                                .height(
                                    when (item.kind) {
                                        "episode" -> 54.dp
                                        "program", "live" -> 45.dp
                                        else -> 93.dp
                                    }
                                )
                                .clip(RoundedCornerShape(8.dp)),
                            cornerRadius = 6.dp
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Long titles wrap to at most three lines before being ellipsized.
                        Text(
                            text = title,
                            style = xtvTypography.titleLarge,
                            color = xtvTextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 23.sp
                        )
                        // Any kind outside the listed ones is labeled as a film.
                        media?.let { item ->
                            val kind = when (item.kind) {
                                "episode" -> "Episodio"
                                "series" -> "Serie"
                                "program" -> "Programa"
                                "live" -> "Canal en directo"
                                else -> "Película"
                            }
                            // The year is shown only when positive, and quality only when non-null
                            // and non-blank. The kind is always present, so the line is never
                            // empty: a film with year 0 and quality "HD" reads "Película · HD".
                            val year = item.year.takeIf { it > 0 }?.toString()
                            val quality = item.quality?.takeIf { it.isNotBlank() }
                            Text(
                                text = listOfNotNull(kind, year, quality).joinToString(" · "),
                                color = xtvTextSecondary,
                                fontSize = 11.sp,
                                maxLines = 2
                            )
                        }
                    }
                }
                // A 1dp divider at 15% opacity separates the header from the actions.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(xtvTextSecondary.copy(alpha = 0.15f))
                )
                actions.forEachIndexed { index, action ->
                    XtvButton(
                        onClick = remember(closing, exitAction, action) {
                            { dismissWith(closing, exitAction, action.run) }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (index == 0) {
                                    // Only the first action carries the requester, so focusing it
                                    // lands on the top entry.
                                    Modifier.focusRequester(first)
                                } else {
                                    Modifier
                                }
                            ),
                        style = XtvActionStyle.Quiet,
                        size = XtvActionSize.Compact,
                        contentPadding = PaddingValues(horizontal = 13.dp, vertical = 9.dp),
                        shape = XtvControlTokens.menuActionRadius
                    ) {
                        XtvContextMenuActionLabel(action)
                    }
                }
            }
}

@Composable
private fun XtvContextMenuActionLabel(action: XtvMenuAction) {
    // The label and subtitle brighten while the enclosing control reports focus.
    val focused = LocalXtvControlFocused.current
    // Approve, Disapprove and Resume use the primary color, Destructive uses error, Certain uses
    // success and Cancel uses primary text. Episodes, Quality and any other role fall to the
    // secondary color.
    val color = when (action.role) {
        XtvActionRole.Approve, XtvActionRole.Disapprove, XtvActionRole.Resume -> xtvPrimary
        XtvActionRole.Destructive -> xtvError
        XtvActionRole.Certain -> xtvSuccess
        XtvActionRole.Cancel -> xtvTextPrimary
        XtvActionRole.Episodes, XtvActionRole.Quality -> xtvSecondary
        else -> xtvSecondary
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon badge is a 28dp circle with a 14% tinted fill and a 44% tinted border around a
        // 13dp icon in the full role color.
        Box(modifier = Modifier.size(28.dp).background(color.copy(alpha = 0.14f), CircleShape).border(1.dp, color.copy(alpha = 0.44f), CircleShape), contentAlignment = Alignment.Center) { XtvIcon(action.role, modifier = Modifier.size(13.dp), tint = color) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(action.label, style = xtvTypography.labelLarge, color = xtvTextPrimary.copy(alpha = if (focused) 1f else .94f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle moves from 72% to 96% opacity on focus, a larger change than the
            // label's 94% to 100%. Both are kept to a single ellipsized line.
            Text(action.subtitle, style = xtvTypography.bodySmall, color = xtvTextSecondary.copy(alpha = if (focused) .96f else .72f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
