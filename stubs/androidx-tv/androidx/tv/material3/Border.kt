// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * A border for a TV Card, Surface or Button: the [border] stroke drawn along [shape], or along the
 * component's own shape when no shape is given.
 */
@Immutable
class Border(
    val border: BorderStroke,
    val shape: Shape? = null,
) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is Border && border == other.border && shape == other.shape)

    override fun hashCode(): Int = 31 * border.hashCode() + shape.hashCode()

    override fun toString(): String = "Border(border=$border, shape=$shape)"

    companion object {
        /** No border at all. */
        val None: Border = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

/** Draws [border] over the content; a zero-width stroke (as in [Border.None]) draws nothing. */
internal fun Modifier.tvBorder(border: Border, componentShape: Shape): Modifier =
    if (border.border.width <= 0.dp) this
    else this.border(border.border, border.shape ?: componentShape)
