// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * A focusable TV button whose content sits in a centred Row inside [contentPadding]. Container
 * and content colors, border and scale follow its state: disabled, pressed, focused or resting.
 * The content gets the theme's labelLarge text style and the state's content color.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    border: ButtonBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Long presses do nothing here because onLongClick is always null, while tv-material's Button
    // takes an onLongClick parameter. This stub also draws no glow.
    TvClickableSurface(
        onClick = onClick,
        onLongClick = null,
        modifier = modifier,
        enabled = enabled,
        interactionSource = interactionSource,
        role = Role.Button,
        style = { focused, pressed ->
            val active = enabled && (focused || pressed)
            TvSurfaceStyle(
                shape = shape.shape,
                containerColor = when {
                    !enabled -> colors.disabledContainerColor
                    pressed -> colors.pressedContainerColor
                    focused -> colors.focusedContainerColor
                    else -> colors.containerColor
                },
                contentColor = when {
                    !enabled -> colors.disabledContentColor
                    pressed -> colors.pressedContentColor
                    focused -> colors.focusedContentColor
                    else -> colors.contentColor
                },
                scale = when {
                    // A disabled button keeps its resting scale even when focused. tv-material's
                    // ButtonScale has separate disabledScale and focusedDisabledScale values for
                    // these states.
                    !enabled -> scale.scale
                    pressed -> scale.pressedScale
                    focused -> scale.focusedScale
                    else -> scale.scale
                },
                border = if (active) border.focusedBorder else border.border,
            )
        },
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.labelLarge) {
            Row(
                modifier = Modifier.padding(contentPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

@Immutable
class ButtonShape internal constructor(internal val shape: Shape)

@Immutable
class ButtonColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
    internal val pressedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

@Immutable
class ButtonScale internal constructor(
    internal val scale: Float,
    internal val focusedScale: Float,
    internal val pressedScale: Float,
)

@Immutable
class ButtonBorder internal constructor(
    internal val border: Border,
    internal val focusedBorder: Border,
)

object ButtonDefaults {
    fun shape(shape: Shape = CircleShape): ButtonShape = ButtonShape(shape)

    /** By default focus inverts the button: onSurface fill with surface-colored content. */
    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = 0.6f),
    ): ButtonColors = ButtonColors(
        containerColor, contentColor,
        focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor,
        disabledContainerColor, disabledContentColor,
    )

    /** By default a focused button grows by a tenth. */
    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
    ): ButtonScale = ButtonScale(scale, focusedScale, pressedScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
    ): ButtonBorder = ButtonBorder(border, focusedBorder)
}
