/*
 * Renders one home-lane item as a TV Card whose fixed height is the artwork height plus a footer
 * height chosen from the item's content. Focus is tracked locally and, with the parent's focused
 * flag, drives the scale from HomeMotionEngine, the draw order and the shadow. Center and Enter
 * presses run through a HomeSelectGesture kept per item, whose result decides between select and
 * menu, while the Menu key calls menu straight away. Inside, the artwork box carries an optional
 * live badge and progress bar, and the footer below holds the title and at most one status line.
 */
package com.dortanor.xtv.ui.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvArtwork
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvFocusBorder
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

// Photo card used in the home lanes: its focus, scale, key handling and artwork,
// caption and progress layout.
@Composable
fun HomePhotoCard(
    item: HomeItem,
    lane: String,
    width: Dp,
    height: Dp,
    focused: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    select: () -> Unit,
    menu: (Boolean) -> Unit
) {
    // True while this card or any child holds focus; the zIndex, shadow and local scale input all
    // read it.
    val localFocus = remember { mutableStateOf(false) }
    // Scale is computed from both local focus and the focused flag passed in, so the card can
    // still be scaled when only the parent marks it as focused.
    val focusScale by HomeMotionEngine.cardScale(localFocus.value, focused)
    // Keyed on item.key, so when the card is reused for another item it starts with fresh press
    // state.
    val gesture = remember(item.key) { HomeSelectGesture() }
    // Items in the continue lane, or with any progress, ask for a format with playback in mind,
    // whatever their lane.
    val format = homeArtworkFormat(item.media.kind, lane == "continue" || item.progress != null)
    // Example: at width 200.dp a Poster gets 250.dp of image; Logo and Landscape divide the width
    // by the format's ratio.
    val imageHeight = if (format == XtvArtworkFormat.Poster) width * 1.25f else width / format.ratio
    // Order matters: progress wins over the live and poster cases, so a poster with progress gets
    // 64.dp. A 200.dp-wide Poster without progress is 250 + 66 = 316.dp tall.
    val footerHeight = when {
        item.progress != null -> 64.dp
        item.media.kind == "live" && !item.currentProgram.isNullOrBlank() -> 66.dp
        format == XtvArtworkFormat.Poster -> 66.dp
        else -> 64.dp
    }
    // Each format prefers its matching image and falls back to the other one when it is blank.
    val image = when (format) {
        XtvArtworkFormat.Logo, XtvArtworkFormat.Poster -> item.media.poster.ifBlank { item.media.backdrop }
        XtvArtworkFormat.Landscape -> item.media.backdrop.ifBlank { item.media.poster }
    }
    // Card's own focus and press scaling is set to 1f below, so the graphicsLayer scale is the
    // only scaling applied.
    Card(
        onClick = select,
        modifier = modifier
            .width(width)
            .height(imageHeight + footerHeight)
            .zIndex(if (localFocus.value) 2f else 0f)
            .graphicsLayer {
                // The zIndex of 2 for the focused card makes its scaled bounds draw over
                // neighbours in the lane.
                scaleX = focusScale
                scaleY = focusScale
                shadowElevation = if (localFocus.value) 10.dp.toPx() else 0f
            }
            .onFocusChanged {
                // hasFocus also counts, so focus on a child keeps the card styled as focused.
                localFocus.value = it.isFocused || it.hasFocus
                if (it.isFocused || it.hasFocus) {
                    onFocused()
                } else {
                    // On losing focus any press the gesture is tracking is dropped, so it cannot
                    // resolve against this card later.
                    gesture.cancel()
                }
            }
            .onPreviewKeyEvent { event ->
                when (event.nativeKeyEvent.keyCode) {
                    // Both key-down and key-up reach the gesture: key-down passes the event time
                    // and whether it is a repeat, and key-up passes the event time.
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                    AndroidKeyEvent.KEYCODE_ENTER -> {
                        // The gesture returns SHORT, LONG or another value; only SHORT and LONG
                        // act, and anything else does nothing.
                        when (
                            if (event.type == KeyEventType.KeyDown) gesture.down(event.nativeKeyEvent.eventTime, event.nativeKeyEvent.repeatCount > 0)
                            else gesture.up(event.nativeKeyEvent.eventTime)
                        ) {
                            HomeSelectGesture.Action.SHORT -> select()
                            // menu receives true when the long press resolves on key-down and
                            // false when it resolves on key-up.
                            HomeSelectGesture.Action.LONG -> menu(event.type == KeyEventType.KeyDown)
                            else -> Unit
                        }
                        // Returning true consumes both key types here in the preview pass, so Card
                        // does not see these keys and select is only reached through the gesture.
                        true
                    }
                    // Menu calls menu(false) on key-down only, and its key-up is consumed as well.
                    AndroidKeyEvent.KEYCODE_MENU -> {
                        if (event.type == KeyEventType.KeyDown) menu(false)
                        true
                    }
                    else -> false
                }
            }
            .semantics(mergeDescendants = false) { contentDescription = item.media.title },
        shape = CardDefaults.shape(RoundedCornerShape(XtvControlTokens.cardRadius)),
        colors = CardDefaults.colors(containerColor = xtvSurface, focusedContainerColor = xtvFocusBackground),
        scale = CardDefaults.scale(focusedScale = 1f, pressedScale = 1f),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(1.5.dp, xtvFocusBorder),
                shape = RoundedCornerShape(XtvControlTokens.cardRadius)
            )
        )
    ) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(imageHeight)
            ) {
                // The frame is drawn only for posters, and the provider logo shows only on
                // landscape art in the continue lane.
                XtvArtwork(
                    url = image,
                    contentDescription = item.media.title,
                    format = format,
                    modifier = Modifier.fillMaxSize(),
                    showFrame = format == XtvArtworkFormat.Poster,
                    providerLogo = lane == "continue" && format == XtvArtworkFormat.Landscape,
                    placeholderIndex = 0
                )
                // Same condition as the 66.dp footer case, so the badge and the footer line below
                // it appear together.
                if (item.media.kind == "live" && !item.currentProgram.isNullOrBlank()) {
                    Text(
                        text = "AHORA",
                        color = xtvTextPrimary,
                        style = xtvTypography.labelSmall,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .background(xtvBackground.copy(alpha = .9f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 3.dp)
                    )
                }
                // Example: 30000 ms of 120000 ms gives 0.25. A duration of 0 is raised to 1 to
                // avoid dividing by zero, and the result is clamped to 0..1.
                item.progress?.let { progress ->
                    val fraction = (progress.progressMs.toFloat() / progress.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f)
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(Color.White.copy(alpha = .38f))
                            .semantics(mergeDescendants = false) { progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f) }
                    ) {
                        // The filled part takes the fraction of the track's width; the track
                        // behind it stays at 38% white.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(xtvPrimary))
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(footerHeight)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // With progress the title is held to one line so the status line still fits in the
                // 64.dp footer.
                Text(
                    item.media.title,
                    style = xtvTypography.labelLarge,
                    color = xtvTextPrimary,
                    maxLines = if (item.progress != null) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
                // Matches the badge condition, so live items with a current program get both the
                // badge and this line.
                if (item.media.kind == "live" && !item.currentProgram.isNullOrBlank()) {
                    Text(
                        text = "Ahora: ${item.currentProgram}",
                        color = xtvTextSecondary,
                        style = xtvTypography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Shows remaining minutes when the item has them, otherwise the generic "Continuar
                // viendo" text.
                item.progress?.let {
                    Text(
                        text = item.remainingMinutes?.let { "$it min restantes" } ?: "Continuar viendo",
                        color = xtvTextSecondary,
                        style = xtvTypography.labelSmall,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
