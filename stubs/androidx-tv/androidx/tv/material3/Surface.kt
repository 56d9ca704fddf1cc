// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role

/**
 * A focusable, clickable TV surface. Its container color, border and scale follow its state:
 * disabled, pressed, focused or resting. The content is drawn in a Box clipped to [shape].
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(MaterialTheme.shapes.medium),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    TvClickableSurface(
        onClick = onClick,
        onLongClick = null,
        modifier = modifier,
        enabled = enabled,
        interactionSource = interactionSource,
        role = null,
        style = { focused, pressed ->
            TvSurfaceStyle(
                shape = shape.shape,
                containerColor = when {
                    !enabled -> colors.disabledContainerColor
                    pressed -> colors.pressedContainerColor
                    focused -> colors.focusedContainerColor
                    else -> colors.containerColor
                },
                contentColor = colors.contentColor,
                scale = if (enabled && (focused || pressed)) SurfaceFocusedScale else 1f,
                border = if (enabled && (focused || pressed)) border.focusedBorder else border.border,
            )
        },
        content = content,
    )
}

/** A focused or pressed Surface grows by a tenth. */
private const val SurfaceFocusedScale = 1.1f

@Immutable
class ClickableSurfaceShape internal constructor(internal val shape: Shape)

@Immutable
class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val focusedContainerColor: Color,
    internal val pressedContainerColor: Color,
    internal val disabledContainerColor: Color,
    internal val contentColor: Color,
)

@Immutable
class ClickableSurfaceBorder internal constructor(
    internal val border: Border,
    internal val focusedBorder: Border,
)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape): ClickableSurfaceShape = ClickableSurfaceShape(shape)

    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        focusedContainerColor: Color = containerColor,
        pressedContainerColor: Color = focusedContainerColor,
        disabledContainerColor: Color = containerColor.copy(alpha = 0.4f),
    ): ClickableSurfaceColors = ClickableSurfaceColors(
        containerColor = containerColor,
        focusedContainerColor = focusedContainerColor,
        pressedContainerColor = pressedContainerColor,
        disabledContainerColor = disabledContainerColor,
        contentColor = MaterialTheme.colorScheme.onSurface,
    )

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
    ): ClickableSurfaceBorder = ClickableSurfaceBorder(border, focusedBorder)
}

/** What a TV surface looks like in one state. */
internal class TvSurfaceStyle(
    val shape: Shape,
    val containerColor: Color,
    val contentColor: Color,
    val scale: Float,
    val border: Border,
)

/**
 * The clickable, focusable body shared by Surface, Card and Button. Focus and press are read from
 * [interactionSource] (made here when null), which the clickable feeds, so a caller holding the
 * same source sees the same state. [style] turns that state into colors, border, shape and scale;
 * the scale is animated. With [onLongClick], holding the select key down (key auto-repeat) fires
 * it once and the click that the key's release would give is dropped.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TvClickableSurface(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier,
    enabled: Boolean,
    interactionSource: MutableInteractionSource?,
    role: Role?,
    style: (focused: Boolean, pressed: Boolean) -> TvSurfaceStyle,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val look = style(focused, pressed)
    val scale by animateFloatAsState(targetValue = look.scale, label = "TvSurfaceScale")
    val keyLongPress = remember { KeyLongPress() }
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .then(
                if (onLongClick != null && enabled) {
                    Modifier.onPreviewKeyEvent { keyLongPress.onKey(it, onLongClick) }
                } else {
                    Modifier
                }
            )
            .combinedClickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = role,
                onLongClick = onLongClick,
                onClick = { if (!keyLongPress.takeFired()) onClick() },
            )
            .tvBorder(look.border, look.shape)
            .background(look.containerColor, look.shape)
            .clip(look.shape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides look.contentColor) {
            content()
        }
    }
}

/** Turns a held select key (D-pad centre or Enter) into one long click. */
private class KeyLongPress {
    private var fired = false

    fun onKey(event: KeyEvent, onLongClick: () -> Unit): Boolean {
        val select = event.key == Key.DirectionCenter || event.key == Key.Enter ||
            event.key == Key.NumPadEnter
        if (!select || event.type != KeyEventType.KeyDown) return false
        if (event.nativeKeyEvent.repeatCount == 0) {
            fired = false
            return false
        }
        if (!fired) {
            fired = true
            onLongClick()
        }
        return true
    }

    /** True once after a long click, for the click that the key's release then brings. */
    fun takeFired(): Boolean = fired.also { fired = false }
}
