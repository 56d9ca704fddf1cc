// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * A focusable, clickable TV card whose content is laid out in a Column. When focused or pressed it
 * takes its focused container color, border and scale; [onLongClick] also fires when the select
 * key is held down.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: CardShape = CardDefaults.shape(MaterialTheme.shapes.medium),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    content: @Composable ColumnScope.() -> Unit,
) {
    TvClickableSurface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier,
        enabled = true,
        interactionSource = null,
        role = null,
        style = { focused, pressed ->
            TvSurfaceStyle(
                shape = shape.shape,
                containerColor = when {
                    pressed -> colors.pressedContainerColor
                    focused -> colors.focusedContainerColor
                    else -> colors.containerColor
                },
                contentColor = colors.contentColor,
                scale = when {
                    pressed -> scale.pressedScale
                    focused -> scale.focusedScale
                    else -> scale.scale
                },
                border = if (focused || pressed) border.focusedBorder else border.border,
            )
        },
    ) {
        Column(content = content)
    }
}

@Immutable
class CardShape internal constructor(internal val shape: Shape)

@Immutable
class CardColors internal constructor(
    internal val containerColor: Color,
    internal val focusedContainerColor: Color,
    internal val pressedContainerColor: Color,
    internal val contentColor: Color,
)

@Immutable
class CardScale internal constructor(
    internal val scale: Float,
    internal val focusedScale: Float,
    internal val pressedScale: Float,
)

@Immutable
class CardBorder internal constructor(
    internal val border: Border,
    internal val focusedBorder: Border,
)

object CardDefaults {
    fun shape(shape: Shape): CardShape = CardShape(shape)

    /** The pressed color is the focused one. */
    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        focusedContainerColor: Color = containerColor,
    ): CardColors = CardColors(
        containerColor = containerColor,
        focusedContainerColor = focusedContainerColor,
        pressedContainerColor = focusedContainerColor,
        contentColor = MaterialTheme.colorScheme.onSurface,
    )

    /** By default a focused card grows by a tenth. */
    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
    ): CardScale = CardScale(scale, focusedScale, pressedScale)

    /** By default only a focused card has a border: a 3 dp ring in the scheme's border color. */
    @ReadOnlyComposable
    @Composable
    fun border(
        border: Border = Border.None,
        focusedBorder: Border = Border(BorderStroke(3.dp, MaterialTheme.colorScheme.border)),
    ): CardBorder = CardBorder(border, focusedBorder)
}
